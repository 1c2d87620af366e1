/*
 * Describes one premium plan: its id, title, length in days and priceRub.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class PremiumPlanDto(
    val id: String,
    val title: String,
    val days: Int,
    @SerializedName("priceRub") val priceRub: Int
)
