/*
 * Group conversation as read from a snake_case reply; title and invite token may be absent.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class GroupConversationDto(
    @SerializedName("conversation_id") val conversationId: Int,
    val type: String,
    val title: String? = null,
    @SerializedName("invite_token") val inviteToken: String? = null
)
