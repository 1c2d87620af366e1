/*
 * Records whether a given user is typing in a given conversation.
 */
package com.example.rlgram.network

data class TypingUpdate(
    val conversationId: Int,
    val userId: Int,
    val typing: Boolean
)
