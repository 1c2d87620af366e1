/*
 * Holds one chat message as parsed from JSON by Gson. It carries the sender, an optional receiver
 * or conversation, the text, timestamps kept as raw strings, delivery and read times, and optional
 * reply and forward details.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class MessageDto(
    val id: Int,
    val sender_id: Int,
    val receiver_id: Int? = null,
    val text: String,
    val created_at: String,
    @SerializedName("conversation_id") val conversation_id: Int? = null,
    @SerializedName("sender_nickname") val sender_nickname: String? = null,
    @SerializedName("sender_tag") val sender_tag: String? = null,
    @SerializedName("edited_at") val edited_at: String? = null,
    @SerializedName("delivered_at") val delivered_at: String? = null,
    @SerializedName("read_at") val read_at: String? = null,
    @SerializedName("clientMessageId") val clientMessageId: String? = null,
    @SerializedName("reply_to_message_id") val reply_to_message_id: Int? = null,
    @SerializedName("forwarded_from_message_id") val forwarded_from_message_id: Int? = null,
    @SerializedName("forward_hide_sender") val forward_hide_sender: Boolean? = null,
    @SerializedName("forward_profile_user_id") val forward_profile_user_id: Int? = null,
    @SerializedName("reply_nickname") val reply_nickname: String? = null,
    @SerializedName("reply_text") val reply_text: String? = null,
    @SerializedName("forward_profile_nickname") val forward_profile_nickname: String? = null,
    @SerializedName("forward_profile_tag") val forward_profile_tag: String? = null
)
