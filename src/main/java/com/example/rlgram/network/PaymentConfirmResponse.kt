/*
 * Payment confirmation result holding an ok flag, subscription map and message.
 */
package com.example.rlgram.network

data class PaymentConfirmResponse(
    val ok: Boolean = false,
    val subscription: Map<String, Any?>? = null,
    val message: String? = null,
)
