/*
 * Request body that sets the PIN of the given type to the given value.
 */
package com.example.rlgram.network

data class PinSetRequest(
    val type: String,
    val pin: String
)
