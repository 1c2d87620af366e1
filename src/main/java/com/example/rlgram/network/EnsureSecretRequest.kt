/*
 * Request body with a peer id and an optional disappear time in seconds.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class EnsureSecretRequest(
    @SerializedName("peerId") val peerId: Int,
    @SerializedName("disappearSeconds") val disappearSeconds: Int? = null
)
