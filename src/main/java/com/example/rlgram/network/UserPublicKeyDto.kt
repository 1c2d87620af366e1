/*
 * Holds one user's public key as parsed from JSON; user id and key are required, while algorithm
 * and update time may be absent.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class UserPublicKeyDto(
    @SerializedName("user_id") val userId: Int,
    @SerializedName("public_key") val publicKey: String,
    val algorithm: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null
)
