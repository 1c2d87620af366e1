/*
 * Request body listing message ids to forward into a target conversation, with two options off by
 * default.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class ForwardMessagesRequest(
    @SerializedName("messageIds") val messageIds: List<Int>,
    @SerializedName("conversationId") val conversationId: Int,

    @SerializedName("hideSender") val hideSender: Boolean = false,
    @SerializedName("includeProfile") val includeProfile: Boolean = false
)
