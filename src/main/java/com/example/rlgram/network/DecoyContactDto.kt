/*
 * Gson-mapped entry that pairs a slot index with a contact name.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class DecoyContactDto(
    @SerializedName("slot_index") val slotIndex: Int,
    @SerializedName("contact_name") val contactName: String,
)
