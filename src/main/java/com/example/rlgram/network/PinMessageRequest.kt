/*
 * Request body naming the message to pin, sent under the camelCase key messageId.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class PinMessageRequest(
    @SerializedName("messageId") val messageId: Int
)
