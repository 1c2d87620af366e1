/*
 * Registered user where only id is required; the name fields may be null.
 */
package com.example.rlgram.network

data class RegisterUser(
    val id: Int,
    val login: String? = null,
    val nickname: String? = null,
    val tag: String? = null,
    val username: String? = null,
)
