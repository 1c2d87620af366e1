/*
 * Request body for starting a payment; built with no arguments, it asks for a monthly plan paid by
 * card.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class PaymentInitRequest(
    val plan: String = "monthly",
    @SerializedName("paymentMethod")
    val paymentMethod: String = "card",
    @SerializedName("promoCode")
    val promoCode: String? = null
)
