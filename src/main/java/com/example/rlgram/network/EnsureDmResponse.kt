/*
 * Reply describing a conversation with one peer; keys arrive in snake_case, unlike the camelCase
 * request keys.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class EnsureDmResponse(
    @SerializedName("conversation_id") val conversationId: Int,
    val type: String,
    @SerializedName("peer_id") val peerId: Int,
    @SerializedName("is_secret") val isSecret: Boolean = false,
    @SerializedName("disappear_seconds") val disappearSeconds: Int? = null
)
