/*
 * Records the stealth flag, then either wipes stored credentials and stops dialog polling (when
 * enabling) or re-saves the in-memory session and restarts polling (when disabling); scheduler
 * calls run on the main dispatcher.
 */
package com.example.rlgram

import com.example.rlgram.data.SessionPreferences
import com.example.rlgram.network.JwtUserId
import com.example.rlgram.work.DialogPollScheduler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Сохраняет режим скрытности: при включении стирает сохранённую сессию, при выключении сохраняет её снова. */
internal suspend fun MainActivity.applyStealthMode(
    newValue: Boolean,
    authToken: androidx.compose.runtime.MutableState<String>,
    currentUserId: androidx.compose.runtime.MutableIntState,
    loggedInUsername: androidx.compose.runtime.MutableState<String>,
) {
    SessionPreferences.setStealthMode(this, newValue)
    if (newValue) {
        SessionPreferences.clearPersistedCredentials(this)
        withContext(Dispatchers.Main) {
            DialogPollScheduler.cancel(this@applyStealthMode)
        }
        return
    }
    // Without a token in memory there is nothing to save, so polling stays off.
    if (authToken.value.isBlank()) return
    // Reuses a positive id already in state, else reads it from the token, and writes it back so
    // state matches storage.
    val uid = currentUserId.intValue.takeIf { it > 0 }
        ?: JwtUserId.fromBearerToken(authToken.value)
    currentUserId.intValue = uid
    SessionPreferences.savePersistedSession(
        this,
        authToken.value,
        loggedInUsername.value,
        uid,
    )
    withContext(Dispatchers.Main) {
        DialogPollScheduler.schedule(this@applyStealthMode)
    }
}
