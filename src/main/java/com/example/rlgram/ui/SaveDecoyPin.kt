/*
 * Validates and saves a decoy PIN: input shorter than four characters is rejected, then the PIN is
 * sent remotely, and only on success is a local hash stored and the field cleared.
 */
package com.example.rlgram.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.rlgram.security.PinManager

// ─── Actions ──────────────────────────────────────────────────────────────────

suspend fun saveDecoyPin(
    authToken: String,
    context: Context,
    decoyPin: MutableState<String>,
    status: MutableState<String>
) {
    if (decoyPin.value.length < 4) { status.value = "Минимум 4 цифры"; return }
    val ok = PinManager.setPinRemote(authToken, "decoy", decoyPin.value)
    if (ok) {
        // This is skipped when the remote call fails, so local state stays unchanged.
        PinManager.setLocalHash(context, "decoy", decoyPin.value)
        status.value = "Decoy-PIN сохранён"
        decoyPin.value = ""
    } else { status.value = "Ошибка (нужен Premium)" }
}
