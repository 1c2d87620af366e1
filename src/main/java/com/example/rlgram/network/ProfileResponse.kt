/*
 * Gson-mapped profile payload in which every field is nullable and defaults to null, so keys
 * missing from the JSON stay null.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

/**
 * Identity fields appear both at top level and in the nested user object; created_at and
 * avatar_url bind to camelCase properties.
 */
data class ProfileResponse(
    val login: String? = null,
    val nickname: String? = null,
    val tag: String? = null,
    val bio: String? = null,
    val username: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    val user: ProfileUserNested? = null,
    val presence: PresenceDto? = null
)
