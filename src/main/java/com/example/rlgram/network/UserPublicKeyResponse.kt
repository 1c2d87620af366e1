/*
 * Wraps a public key lookup, where key stays null when the response carries none.
 */
package com.example.rlgram.network

data class UserPublicKeyResponse(
    val key: UserPublicKeyDto?
)
