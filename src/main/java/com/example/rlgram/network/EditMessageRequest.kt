package com.example.rlgram.network

/** text is the new encrypted envelope. */
data class EditMessageRequest(
    val text: String
)
