/*
 * Describes one group member for JSON parsing, where only id is required, the profile fields are
 * nullable and isPremium defaults to false.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class GroupMemberDto(
    val id: Int,
    val nickname: String? = null,
    val tag: String? = null,
    val login: String? = null,
    val role: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("is_premium") val isPremium: Boolean = false,
    @SerializedName("premium_badge_style") val premiumBadgeStyle: String? = null,
)
