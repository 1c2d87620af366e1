/*
 * Profile update payload in which every field is optional; two fields use snake_case JSON keys
 * through SerializedName.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class UpdateProfileRequest(
    val nickname: String? = null,
    val tag: String? = null,
    val bio: String? = null,
    @SerializedName("invisible_mode") val invisibleMode: Boolean? = null,
    @SerializedName("premium_badge_style") val premiumBadgeStyle: String? = null
)
