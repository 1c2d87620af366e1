/*
 * Gson request body sending a public key, with the algorithm set to "p256-ecdh" unless given.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class PutPublicKeyRequest(
    @SerializedName("publicKey") val publicKey: String,
    val algorithm: String = "p256-ecdh"
)
