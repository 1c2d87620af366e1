/*
 * Re-checks the app version gate, but only from the welcome, login or register screens, passing
 * the session state through to MainActivity.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun versionGateCheck(
    currentScreen: MutableState<String>,
    appDownloadUrl: MutableState<String?>,
    hostActivity: MainActivity,
    authToken: MutableState<String>,
    loggedInUsername: MutableState<String>,
    currentUserId: MutableIntState,
    versionBlockedMessage: MutableState<String?>
) {
    // Any other screen name, including an empty one, returns without checking.
    if (currentScreen.value !in setOf("welcome", "login", "register")) return
    MainActivity.refreshVersionGate(
        appDownloadUrl,
        hostActivity,
        authToken,
        loggedInUsername,
        currentUserId,
        versionBlockedMessage,
        false,
    )
}
