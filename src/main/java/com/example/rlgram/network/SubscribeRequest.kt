/*
 * Subscription request defaulting to the monthly plan and card payment; SerializedName fixes the
 * JSON keys.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class SubscribeRequest(
    val plan: String = "monthly",
    @SerializedName("paymentMethod")
    val paymentMethod: String = "card",
    @SerializedName("promoCode")
    val promoCode: String? = null,
)
