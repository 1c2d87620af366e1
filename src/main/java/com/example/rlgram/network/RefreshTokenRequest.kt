/*
 * Holds a single refreshToken string, for use as a request body.
 */
package com.example.rlgram.network

data class RefreshTokenRequest(
    val refreshToken: String
)
