/*
 * Wraps a conversation's media items, falling back to an empty list rather than null.
 */
package com.example.rlgram.network

data class ConversationMediaResponse(
    val media: List<ConversationMediaItemDto> = emptyList()
)
