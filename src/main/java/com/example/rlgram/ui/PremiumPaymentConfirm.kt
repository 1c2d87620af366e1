/*
 * Finishes a payment that PremiumHubPaymentSubmit started, by confirming the stored pending
 * payment id with the server. On success it activates premium, closes the confirmation and clears
 * the pending id.
 */
package com.example.rlgram.ui

import com.example.rlgram.network.parseApiError
import androidx.compose.runtime.MutableState

import com.example.rlgram.network.PaymentConfirmRequest
import com.example.rlgram.network.RetrofitClient

internal class PremiumPaymentConfirm(
    private val authToken: String,
    private val paying: MutableState<Boolean>,
    private val pendingPaymentId: MutableState<Int?>,
    private val active: MutableState<Boolean>,
    private val showPaymentConfirm: MutableState<Boolean>,
    private val message: MutableState<String?>,
) {
    suspend fun run() {
        paying.value = true
        try {
            val response = RetrofitClient.api.confirmPayment(
                token = authToken,
                body = PaymentConfirmRequest(
                    paymentId = pendingPaymentId.value!!,
                    providerAcknowledged = true,
                ),
            )
            if (response.isSuccessful) {
                active.value = true
                showPaymentConfirm.value = false
                pendingPaymentId.value = null
                message.value = "Подписка активирована"
            } else {
                message.value = parseApiError(response.errorBody()) ?: response.message()
            }
        } catch (_: Exception) {
            message.value = "Нет соединения"
        }
        // Reset after both outcomes so the buttons are enabled again.
        paying.value = false
    }
}
