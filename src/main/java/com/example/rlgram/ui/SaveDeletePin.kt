/*
 * Saves the delete PIN under the "delete" key: a length check, then a remote save, and, only if
 * that returns true, a local hash.
 */
package com.example.rlgram.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.rlgram.security.PinManager

suspend fun saveDeletePin(
    authToken: String,
    context: Context,
    deletePin: MutableState<String>,
    status: MutableState<String>
) {
    if (deletePin.value.length < 4) { status.value = "Минимум 4 цифры"; return }
    val ok = PinManager.setPinRemote(authToken, "delete", deletePin.value)
    if (ok) {
        PinManager.setLocalHash(context, "delete", deletePin.value)
        status.value = "Delete-PIN сохранён"
        // Clearing the field on success removes the entered PIN from UI state.
        deletePin.value = ""
    } else { status.value = "Ошибка (нужен Premium)" }
}
