/*
 * Lists the message ids read by one reader, the last read id and an optional conversation.
 */
package com.example.rlgram.network

data class MessagesReadUpdate(
    val readerId: Int,
    val messageIds: List<Int>,
    val lastReadMessageId: Int,
    val conversationId: Int? = null
)
