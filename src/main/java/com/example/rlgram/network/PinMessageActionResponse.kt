/*
 * The reply to a message pin action: an ok flag plus the conversation and message ids, which are
 * null when absent.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class PinMessageActionResponse(
    val ok: Boolean = false,
    @SerializedName("conversation_id") val conversationId: Int? = null,
    @SerializedName("message_id") val messageId: Int? = null
)
