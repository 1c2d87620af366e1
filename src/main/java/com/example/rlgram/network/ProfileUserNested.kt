/*
 * Nested user object of a profile response, read by Gson; each field is nullable with a null
 * default, so absent keys give null.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

/**
 * SerializedName binds snake_case keys such as last_seen_at and is_premium to camelCase
 * properties; the Boolean flags can be null, meaning absent rather than false.
 */
data class ProfileUserNested(
    val id: Int? = null,
    val login: String? = null,
    val nickname: String? = null,
    val tag: String? = null,
    val bio: String? = null,
    val username: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("last_seen_at") val lastSeenAt: String? = null,
    @SerializedName("invisible_mode") val invisibleMode: Boolean? = null,
    @SerializedName("is_premium") val isPremium: Boolean? = null,
    @SerializedName("premium_badge_style") val premiumBadgeStyle: String? = null,
    @SerializedName("is_admin") val isAdmin: Boolean? = null
)
