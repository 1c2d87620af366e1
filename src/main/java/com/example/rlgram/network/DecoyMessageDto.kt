/*
 * Holds one message; Gson maps the JSON key sender_is_user to senderIsUser.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class DecoyMessageDto(
    val id: Int,
    @SerializedName("sender_is_user") val senderIsUser: Boolean,
    val text: String,
)
