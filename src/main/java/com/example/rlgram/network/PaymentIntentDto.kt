/*
 * A payment record as the server returns it, read from snake_case keys; only id is non-null.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class PaymentIntentDto(
    val id: Int,
    val plan: String? = null,
    @SerializedName("payment_method")
    val paymentMethod: String? = null,
    @SerializedName("amount_rub")
    val amountRub: Int? = null,
    val status: String? = null
)
