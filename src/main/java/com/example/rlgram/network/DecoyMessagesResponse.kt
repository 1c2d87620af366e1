/*
 * Pairs a contact name and slot index with that contact's message list; Gson reads contact_name
 * and slot_index.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class DecoyMessagesResponse(
    @SerializedName("contact_name") val contactName: String,
    @SerializedName("slot_index") val slotIndex: Int,
    val messages: List<DecoyMessageDto>,
)
