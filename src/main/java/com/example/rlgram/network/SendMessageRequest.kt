/*
 * Request body naming the receiving user's id and the message text.
 */
package com.example.rlgram.network

data class SendMessageRequest(
    val receiverId: Int,
    val text: String
)
