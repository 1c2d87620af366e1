/*
 * Login reply: message, access token and optional refresh token.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    val message: String,
    val token: String,
    @SerializedName("refreshToken") val refreshToken: String? = null,
)
