/*
 * Names a deleted message; its conversationId may be null.
 */
package com.example.rlgram.network

data class MessageDeletedUpdate(
    val messageId: Int,
    val conversationId: Int?
)
