/*
 * Holds a single token string, for use as a request body.
 */
package com.example.rlgram.network

data class FcmTokenRequest(
    val token: String
)
