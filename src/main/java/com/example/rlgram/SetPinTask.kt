/*
 * Asks the server to set the app PIN first. Only if the server accepts are the local hash stored,
 * the setup dialog closed and the entered PIN cleared. Otherwise pinSetupError is set and the
 * dialog stays open.
 */
package com.example.rlgram

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.rlgram.security.PinManager

class SetPinTask(
    private val authToken: String,
    private val context: Context,
    private val newPin: MutableState<String>,
    private val showPinSetup: MutableState<Boolean>,
    private val infoDialog: MutableState<String?>,
    private val pinSetupError: MutableState<String?>,
) {
    suspend fun execute() {
        val ok = PinManager.setPinRemote(authToken, "app", newPin.value)
        if (ok) {
            PinManager.setLocalHash(context, "app", newPin.value)
            showPinSetup.value = false
            newPin.value = ""
            infoDialog.value = "PIN установлен"
        } else {
            pinSetupError.value = "Не удалось сохранить"
        }
    }
}
