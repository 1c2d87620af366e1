/*
 * Watches for version-block signals and, only when the local gate confirms the build is outdated,
 * logs the user out and sends the UI to the welcome screen. Each emission of
 * VersionBlockSession.blocked re-runs the gate check. Any other result just refreshes the download
 * link and clears the block message. A logout clears the token, resets the stored snapshot on the
 * IO dispatcher, cancels dialog polling and disconnects the socket, then resets every Compose
 * state holder passed in. The collect call suspends until the flow completes or the calling
 * coroutine is cancelled.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.rlgram.call.ActiveCallUi
import com.example.rlgram.call.IncomingCall
import com.example.rlgram.network.SessionTokenHolder
import com.example.rlgram.network.SocketManager
import com.example.rlgram.network.VersionBlockSession
import com.example.rlgram.work.DialogPollScheduler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.watchBlockedSession(
    appDownloadUrl: MutableState<String?>,
    versionBlockedMessage: MutableState<String?>,
    authToken: MutableState<String>,
    loggedInUsername: MutableState<String>,
    currentUserId: MutableIntState,
    decoyMode: MutableState<Boolean>,
    selectedChat: MutableState<ChatTarget?>,
    activeCall: MutableState<ActiveCallUi?>,
    incomingCall: MutableState<IncomingCall?>,
    callRinging: MutableState<Boolean>,
    mainTab: MutableState<MainTab>,
    currentScreen: MutableState<String>,
) {
    VersionBlockSession.blocked.collect {
        // Re-check the gate locally; only an outdated build forces a logout.
        val check = evaluateAndroidVersionGate()
        // Set before the gate branch, so the download URL is refreshed whether or not this build
        // is blocked.
        appDownloadUrl.value = check.downloadUrl
        // return@collect ends handling of this emission only; collection keeps running for later
        // signals.
        if (check.gate != AndroidVersionGate.BlockedOutdated) {
            versionBlockedMessage.value = null
            return@collect
        }
        SessionTokenHolder.clear()
        withContext(Dispatchers.IO) {
            // Disk work runs on Dispatchers.IO, and the rest of the block resumes on the
            // collector's original context.
            resetSessionSnapshot(this@watchBlockedSession)
        }
        DialogPollScheduler.cancel(this@watchBlockedSession)
        SocketManager.disconnect()
        authToken.value = ""
        loggedInUsername.value = ""
        currentUserId.intValue = 0
        decoyMode.value = false
        selectedChat.value = null
        activeCall.value = null
        incomingCall.value = null
        callRinging.value = false
        mainTab.value = MainTab.Dialogs
        // The message text hard-codes build 30, so it must change along with the required build.
        versionBlockedMessage.value =
            "Установите актуальную версию приложения (сборка 30). Скачайте APK по кнопке ниже."
        currentScreen.value = "welcome"
    }
}
