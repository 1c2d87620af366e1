/*
 * Describes one pending outgoing message, with createdAt defaulting to the wall-clock milliseconds
 * at construction.
 */
package com.example.rlgram.data

data class QueuedMessage(
    val clientId: String,
    val conversationId: Int,
    val receiverId: Int?,
    val encryptedText: String,
    val plainPreview: String,
    val replyToMessageId: Int? = null,
    val createdAt: Long = System.currentTimeMillis(),
)
