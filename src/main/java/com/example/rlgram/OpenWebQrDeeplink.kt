package com.example.rlgram

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Screens of a login still on its way (signing in, or the PIN lock after it): QR links wait there. */
internal val loginPendingScreens = setOf("welcome", "login", "register", "pinLock")

internal fun openWebQrDeeplink(
    activity: MainActivity,
    pendingWebSession: State<String?>,
    sessionReady: MutableState<Boolean>,
    authToken: MutableState<String>,
    webQrSession: MutableState<String?>,
    currentScreen: MutableState<String>
) {
    // Null or blank returns at once; a valid session waits for a ready login.
    val pendingSession = MainActivity.pendingWebSession(pendingWebSession) ?: return
            if (pendingSession.isBlank()) return
            if (currentScreen.value in loginPendingScreens) return
            if (MainActivity.isSessionReady(sessionReady) && MainActivity.authToken(authToken).isNotBlank()) {
                MainActivity.setWebQrSession(webQrSession, pendingSession)
                MainActivity.setCurrentScreen(currentScreen, "webQr")
                // Cleared only after switching to the web QR screen.
                activity.clearDeeplinkWebSession()
            }
}
