/*
 * Wraps the list of premium badge styles returned in one response.
 */
package com.example.rlgram.network

data class PremiumBadgeStylesResponse(
    val styles: List<PremiumBadgeStyleDto>
)
