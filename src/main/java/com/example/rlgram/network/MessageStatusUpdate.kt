/*
 * Carries one message id with its delivered and read times, each nullable.
 */
package com.example.rlgram.network

data class MessageStatusUpdate(
    val messageId: Int,
    val deliveredAt: String?,
    val readAt: String?
)
