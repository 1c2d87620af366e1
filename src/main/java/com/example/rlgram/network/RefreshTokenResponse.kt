/*
 * Gson response carrying an access token and a refresh token, both typed non-null.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class RefreshTokenResponse(
    val token: String,
    @SerializedName("refreshToken") val refreshToken: String
)
