/*
 * Request body that carries only the peer id, under key peerId.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class EnsureDmRequest(
    @SerializedName("peerId") val peerId: Int
)
