/*
 * Waits 100 milliseconds, then hands the token and the decoy-mode, selected-chat and
 * current-screen state to MainActivity.maybeRequirePinLock, which decides whether the PIN lock is
 * needed.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

internal class PinObserverDelayRoutine(
    private val hostActivity: MainActivity,
    private val latestAuthToken: State<String>,
    private val decoyMode: MutableState<Boolean>,
    private val selectedChat: MutableState<ChatTarget?>,
    private val currentScreen: MutableState<String>
) {
    suspend operator fun invoke() {
        delay(100L)
        MainActivity.maybeRequirePinLock(
            hostActivity,
            latestAuthToken,
            decoyMode,
            selectedChat,
            currentScreen
        )
    }
}
