/*
 * Describes one premium badge style: a required id and an optional title.
 */
package com.example.rlgram.network

data class PremiumBadgeStyleDto(
    val id: String,
    val title: String? = null
)
