/*
 * Describes one media entry of a conversation, mapping snake_case JSON keys such as sender_id and
 * created_at onto Kotlin properties; every field except id has a default, with conversationId,
 * createdAt and senderNickname allowed to be null.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class ConversationMediaItemDto(
    val id: Int,
    @SerializedName("sender_id")
    val senderId: Int = 0,
    @SerializedName("conversation_id")
    val conversationId: Int? = null,
    val text: String = "",
    @SerializedName("created_at")
    val createdAt: String? = null,
    @SerializedName("sender_nickname")
    val senderNickname: String? = null
)
