/*
 * Bundles premium plans with their payment methods, a paymentsEnabled flag defaulting to true, and
 * an optional promoOnlyMessage text.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class PremiumPlansResponse(
    val plans: List<PremiumPlanDto>,
    @SerializedName("paymentMethods") val paymentMethods: List<PaymentMethodDto>,
    @SerializedName("paymentsEnabled") val paymentsEnabled: Boolean = true,
    @SerializedName("promoOnlyMessage") val promoOnlyMessage: String? = null
)
