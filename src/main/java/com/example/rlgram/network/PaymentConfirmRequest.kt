/*
 * Request body confirming a payment; providerAcknowledged defaults to false when omitted.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class PaymentConfirmRequest(
    @SerializedName("paymentId") val paymentId: Int,
    @SerializedName("providerAcknowledged") val providerAcknowledged: Boolean = false,
)
