/*
 * After a short pause, checks whether this build is blocked as outdated and, if so, shows a
 * message with a download link and signs out: stored data is cleared on the IO dispatcher,
 * polling, the token holder and the socket are stopped, and Compose state is reset to the login
 * screen.
 */
package com.example.rlgram

import com.example.rlgram.data.SessionPreferences
import com.example.rlgram.network.SessionTokenHolder
import com.example.rlgram.network.SocketManager
import com.example.rlgram.work.DialogPollScheduler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** При устаревшей сборке показывает сообщение о блокировке и выполняет выход из аккаунта. */
internal suspend fun MainActivity.checkVersionGateAndSignOut(
    latestAuthToken: androidx.compose.runtime.State<String>,
    appDownloadUrl: androidx.compose.runtime.MutableState<String?>,
    versionBlockedMessage: androidx.compose.runtime.MutableState<String?>,
    authToken: androidx.compose.runtime.MutableState<String>,
    loggedInUsername: androidx.compose.runtime.MutableState<String>,
    currentUserId: androidx.compose.runtime.MutableIntState,
    mainTab: androidx.compose.runtime.MutableState<com.example.rlgram.MainTab>,
    currentScreen: androidx.compose.runtime.MutableState<String>,
) {
    delay(350)
    // Reads the latest token after the pause; an empty one means nobody is signed in, so no check
    // is made.
    if (latestAuthToken.value.isEmpty()) return
    val check = evaluateAndroidVersionGate()
    // Any gate result other than BlockedOutdated leaves the session untouched.
    if (check.gate != AndroidVersionGate.BlockedOutdated) return
    appDownloadUrl.value = check.downloadUrl
    versionBlockedMessage.value =
        "Установите актуальную версию приложения (сборка 30)."
    withContext(Dispatchers.IO) {
        SessionPreferences.clearPersistedCredentials(this@checkVersionGateAndSignOut)
        SessionPreferences.setPollUnreadSnapshot(this@checkVersionGateAndSignOut, 0)
    }
    DialogPollScheduler.cancel(this)
    SessionTokenHolder.clear()
    SocketManager.disconnect()
    authToken.value = ""
    loggedInUsername.value = ""
    currentUserId.intValue = 0
    mainTab.value = MainTab.Dialogs
    currentScreen.value = "login"
}
