/*
 * Holds one pinned message, mapping snake_case JSON keys to camelCase properties via Gson.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

/**
 * A missing key leaves messageId at 0 and every other property null.
 */
data class PinnedMessageDto(
    @SerializedName("conversation_id") val conversationId: Int? = null,
    @SerializedName("message_id") val messageId: Int = 0,
    @SerializedName("pinned_by") val pinnedBy: Int? = null,
    @SerializedName("pinned_at") val pinnedAt: String? = null,
    val text: String? = null,
    @SerializedName("sender_id") val senderId: Int? = null,
    @SerializedName("created_at") val createdAt: String? = null
)
