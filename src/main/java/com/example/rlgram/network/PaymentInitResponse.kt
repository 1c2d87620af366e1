/*
 * The server's reply to starting a payment: the created payment, plus an optional link for any
 * confirmation step.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class PaymentInitResponse(
    val payment: PaymentIntentDto,
    @SerializedName("confirmUrl")
    val confirmUrl: String? = null,
    @SerializedName("requiresConfirmation")
    val requiresConfirmation: Boolean = false
)
