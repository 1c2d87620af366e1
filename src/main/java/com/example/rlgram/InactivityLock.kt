/*
 * Suspends until the inactivity rule calls for a PIN lock, then locks the session and moves the
 * shared UI state to the pinLock screen. It returns at once without a ready session and non-empty
 * token, or when already on pinLock, login or welcome.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.rlgram.security.PinManager
import kotlinx.coroutines.delay

internal suspend fun watchInactivityLock(
    activity: MainActivity,
    sessionReady: MutableState<Boolean>,
    latestAuthToken: State<String>,
    currentScreen: MutableState<String>,
    decoyMode: MutableState<Boolean>,
    selectedChat: MutableState<ChatTarget?>,
) {
    if (!sessionReady.value || latestAuthToken.value.isEmpty()) {
        return
    }
    if (currentScreen.value == "pinLock" ||
        currentScreen.value == "login" ||
        currentScreen.value == "welcome"
    ) {
        return
    }
    // After a first 15 s wait, it rechecks every 15 s until PIN is enabled and inactivity lock is
    // due.
    delay(15_000)
    while (true) {
        if (!PinManager.isEnabled(activity) || !PinManager.shouldLockAfterInactivity(activity)) {
            delay(15_000)
            continue
        }
        PinManager.lockSession(activity)
        // Decoy mode and the selected chat are cleared before the screen switches to pinLock.
        decoyMode.value = false
        selectedChat.value = null
        currentScreen.value = "pinLock"
        return
    }
}
