/*
 * Moves a pending admin QR session from a deeplink onto the adminQr screen once the user is signed
 * in.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun openAdminQrDeeplink(
    activity: MainActivity,
    pendingAdminSession: State<String?>,
    sessionReady: MutableState<Boolean>,
    authToken: MutableState<String>,
    adminQrSession: MutableState<String?>,
    currentScreen: MutableState<String>
) {
    val pendingSession = MainActivity.pendingAdminSession(pendingAdminSession) ?: return
            if (pendingSession.isBlank()) return
            // While a login or PIN screen is showing, the session is left pending so a later call
            // can still open it.
            if (currentScreen.value in loginPendingScreens) return
            if (MainActivity.isSessionReady(sessionReady) && MainActivity.authToken(authToken).isNotBlank()) {
                MainActivity.setAdminQrSession(adminQrSession, pendingSession)
                MainActivity.setCurrentScreen(currentScreen, "adminQr")
                // It is cleared only here, so if the session is not ready the link stays pending.
                activity.clearDeeplinkAdminSession()
            }
}
