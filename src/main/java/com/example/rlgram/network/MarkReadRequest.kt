/*
 * Mark-read request body; peerId and conversationId are both optional.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class MarkReadRequest(
    val peerId: Int? = null,
    @SerializedName("conversationId") val conversationId: Int? = null,
)
