/*
 * Registration reply holding a message and a user that may be absent.
 */
package com.example.rlgram.network

data class RegisterResponse(
    val message: String,
    val user: RegisterUser?,
)
