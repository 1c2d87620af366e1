/*
 * Holds one presence state; missing JSON keys read as offline and not hidden, with null
 * lastSeenAt.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class PresenceDto(
    val online: Boolean = false,
    @SerializedName("last_seen_at") val lastSeenAt: String? = null,
    @SerializedName("last_seen_hidden") val lastSeenHidden: Boolean = false
)
