/*
 * Wraps one pinned message; pin stays null when the response carries none.
 */
package com.example.rlgram.network

data class PinnedMessageResponse(
    val pin: PinnedMessageDto? = null
)
