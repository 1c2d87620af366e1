/*
 * Submits the current and new password with the auth token and reports the result through shared
 * Compose states. passwordBusy is set before the request and cleared after any outcome; success
 * clears showChangePassword and sets a confirmation, while an error response or exception only
 * sets infoDialog.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableState
import com.example.rlgram.network.ChangePasswordRequest
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.parseApiError
import com.example.rlgram.network.userVisibleHttpError

internal class ChangePasswordCall(
    private val authToken: String,
    private val passwordBusy: MutableState<Boolean>,
    private val currentPassword: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val showChangePassword: MutableState<Boolean>,
    private val infoDialog: MutableState<String?>,
) {
    suspend fun run() {
        passwordBusy.value = true
        try {
            val res = RetrofitClient.api.changePassword(
                authToken,
                ChangePasswordRequest(currentPassword.value, newPassword.value),
            )
            if (res.isSuccessful) {
                showChangePassword.value = false
                infoDialog.value = "Пароль изменён"
            } else {
                // Message fallback order: parsed error body, then text derived from the HTTP code,
                // then a generic string.
                val err =
                    parseApiError(res.errorBody())
                        ?: userVisibleHttpError(res.code(), "Ошибка")
                        ?: "Ошибка"
                infoDialog.value = err
            }
        } catch (e: Exception) {
            infoDialog.value = "Нет соединения"
        }
        passwordBusy.value = false
    }
}
