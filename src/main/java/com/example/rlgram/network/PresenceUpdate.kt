/*
 * Carries one user's presence change: their id, online state and optional last-seen time.
 */
package com.example.rlgram.network

data class PresenceUpdate(
    val userId: Int,
    val online: Boolean,
    val lastSeenAt: String? = null
)
