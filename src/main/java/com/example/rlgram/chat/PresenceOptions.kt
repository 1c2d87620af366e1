/*
 * Flags PresenceFormatter checks before showing any online or last-seen state.
 */
package com.example.rlgram.chat

data class PresenceOptions(
    val blocked: Boolean = false,
    val deleted: Boolean = false,
    val lastSeenHidden: Boolean = false,
    val hasChatHistory: Boolean = true,
)
