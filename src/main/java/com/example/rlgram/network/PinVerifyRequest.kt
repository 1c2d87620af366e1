/*
 * Request body for checking a PIN; the type defaults to the app PIN.
 */
package com.example.rlgram.network

data class PinVerifyRequest(
    val type: String = "app",
    val pin: String
)
