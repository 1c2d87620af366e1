/*
 * Carries a user record parsed from JSON, where only id is required, and picks the name and tag to
 * show through fallback chains.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class UserDto(
    val id: Int,
    val login: String? = null,
    val nickname: String? = null,
    val tag: String? = null,
    val bio: String? = null,
    val username: String? = null,
    @SerializedName("avatar_url") val avatar_url: String? = null,
    @SerializedName("last_seen_at") val last_seen_at: String? = null,
    @SerializedName("invisible_mode") val invisible_mode: Boolean? = null,
    @SerializedName("is_premium") val is_premium: Boolean? = null,
    @SerializedName("premium_badge_style") val premium_badge_style: String? = null
) {
    fun displayName(): String {
        // Blank values are skipped, so nickname " " with username "ann" gives "ann"; login is the
        // last resort, returned as is, or "" when null.
        return nickname?.takeIf { it.isNotBlank() }
            ?: username?.takeIf { it.isNotBlank() }
            ?: login.orEmpty()
    }

    fun displayTag(): String {
        return tag?.takeIf { it.isNotBlank() }
            ?: username?.takeIf { it.isNotBlank() }
            ?: login.orEmpty()
    }
}
