/*
 * Handles the premium purchase button: it checks the input, works out the price, then either opens
 * a paid flow or subscribes directly. When payments are on and the price is not zero, it calls
 * initPayment and stores the pending payment id and amount for PremiumPaymentConfirm to finish.
 * Otherwise it calls subscribe, which activates premium at once. The paying flag brackets the
 * whole run so the UI can block repeat taps.
 */
package com.example.rlgram.ui

import com.example.rlgram.network.parseApiError
import androidx.compose.runtime.MutableState

import com.example.rlgram.network.PaymentInitRequest
import com.example.rlgram.network.PremiumPlanDto
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.SubscribeRequest

internal class PremiumHubPaymentSubmit(
    private val authToken: String,
    private val paying: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val paymentsEnabled: MutableState<Boolean>,
    private val promo: MutableState<String>,
    private val plans: MutableState<List<PremiumPlanDto>>,
    private val selectedPlan: MutableState<String>,
    private val selectedMethod: MutableState<String>,
    private val active: MutableState<Boolean>,
    private val pendingPaymentId: MutableState<Int?>,
    private val pendingAmountRub: MutableState<Int>,
    private val showPaymentConfirm: MutableState<Boolean>,
) {
    suspend fun run() {
        paying.value = true
        message.value = null
        try {
            // With payments off, a promo code is the only way to subscribe. The flag is reset here
            // because this return skips the reset at the end.
            if (!paymentsEnabled.value && promo.value.isBlank()) {
                message.value = "Введите промокод"
                paying.value = false
                return
            }
            val plan = plans.value.firstOrNull { it.id == selectedPlan.value }
            // If the selected plan is missing from the loaded list, the price falls back to 199.
            var amountRub = plan?.priceRub ?: 199
            // This promo code makes the plan free, so it goes through subscribe instead of a payment
            val promoIsFree = promo.value.equals("freeadmin100", ignoreCase = true)
            if (promoIsFree) {
                amountRub = 0
            }
            // For example, with payments on and a plan priced 299 and no code, the payment path is
            // taken. With the free code, amountRub is 0 and subscribe is used. With payments off,
            // subscribe is always used.
            val needsPayment = paymentsEnabled.value && amountRub != 0
            if (needsPayment) {
                val response = RetrofitClient.api.initPayment(
                    token = authToken,
                    body = PaymentInitRequest(
                        plan = selectedPlan.value,
                        paymentMethod = selectedMethod.value,
                        promoCode = promo.value.ifBlank { null },
                    ),
                )
                if (response.isSuccessful) {
                    pendingPaymentId.value = response.body()?.payment?.id
                    // The server's amount wins over the local one, so a discount applied by the
                    // server is what the confirmation screen shows.
                    amountRub = response.body()?.payment?.amountRub ?: amountRub
                    pendingAmountRub.value = amountRub
                    showPaymentConfirm.value = true
                } else {
                    // A server error text is shown when one can be parsed, otherwise the HTTP
                    // status message.
                    message.value = parseApiError(response.errorBody()) ?: response.message()
                }
            } else {
                val response = RetrofitClient.api.subscribe(
                    token = authToken,
                    body = SubscribeRequest(
                        plan = selectedPlan.value,
                        paymentMethod = selectedMethod.value,
                        promoCode = promo.value.ifBlank { null },
                    ),
                )
                if (response.isSuccessful) {
                    active.value = true
                    message.value = "Подписка активирована"
                } else {
                    message.value = parseApiError(response.errorBody()) ?: response.message()
                }
            }
        } catch (_: Exception) {
            // Any thrown exception, not only network failures, ends up as this one message.
            message.value = "Нет соединения"
        }
        paying.value = false
    }
}
