/*
 * Holds a restored login, made up of a token, a name, a numeric id and an optional refresh token.
 */
package com.example.rlgram.data

data class SessionData(
    val bearerToken: String,
    val username: String,
    val userId: Int,
    val refreshToken: String?,
)
