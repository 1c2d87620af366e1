/*
 * Restores a stored login at startup and picks the first screen. It starts connectivity monitoring
 * and checks the version gate, then loads stealth mode and the stored session. If a session
 * exists, it fills the token, username and user id state, passes the tokens to the socket and PIN
 * layers, and chooses between home and pinLock. Every return path sets sessionReady to true.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import com.example.rlgram.data.SessionPreferences
import com.example.rlgram.network.JwtUserId
import com.example.rlgram.network.NetworkConnectivity
import com.example.rlgram.network.SessionTokenHolder
import com.example.rlgram.network.SocketManager
import com.example.rlgram.security.PinManager
import com.example.rlgram.work.DialogPollScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SessionStartupRoutine(
    private val hostActivity: MainActivity,
    private val lifecycleOwner: MainActivity,
    private val appDownloadUrl: MutableState<String?>,
    private val authToken: MutableState<String>,
    private val loggedInUsername: MutableState<String>,
    private val currentUserId: MutableIntState,
    private val versionBlockedMessage: MutableState<String?>,
    private val stealthMode: MutableState<Boolean>,
    private val currentScreen: MutableState<String>,
    private val sessionReady: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        NetworkConnectivity.start(hostActivity)
        val latestVersion = MainActivity.refreshVersionGate(
            appDownloadUrl,
            hostActivity,
            authToken,
            loggedInUsername,
            currentUserId,
            versionBlockedMessage,
            true
        )
        // An outdated app stops here, before stealth mode, the stored session or PIN state is
        // touched.
        if (latestVersion.gate == AndroidVersionGate.BlockedOutdated) {
            MainActivity.setSessionReady(sessionReady, true)
            return
        }
        MainActivity.setStealthMode(
            stealthMode,
            SessionPreferences.getStealthMode(hostActivity)
        )
        PinManager.prepareForColdStart(hostActivity)
        // With stealth mode on, the stored session is not loaded and no socket connection is made.
        if (MainActivity.readStealthMode(stealthMode)) {
            MainActivity.setSessionReady(sessionReady, true)
            return
        }
        val existingSession = SessionPreferences.loadPersistedSession(hostActivity)
        // If no session is stored, startup finishes with the current screen left unchanged.
        if (existingSession == null) {
            MainActivity.setSessionReady(sessionReady, true)
            return
        }
        MainActivity.setAuthToken(
            authToken,
            existingSession.bearerToken
        )
        MainActivity.setLoggedInUsername(
            loggedInUsername,
            existingSession.username
        )
        // A stored id of zero or less means unknown; fall back to the id in the token
        MainActivity.setCurrentUserId(
            currentUserId,
            existingSession.userId.takeIf { s -> (s > 0) }
                ?: JwtUserId.fromBearerToken(existingSession.bearerToken)
        )
        // The holder gets the bare token, so "Bearer abc " becomes "abc"; a missing refresh token
        // is passed as an empty string.
        SessionTokenHolder.updateTokens(
            existingSession.bearerToken.removePrefix("Bearer ").trim(),
            existingSession.refreshToken ?: ""
        )
        SocketManager.connect(MainActivity.readAuthToken(authToken))
        PinManager.syncFromServer(
            hostActivity,
            MainActivity.readAuthToken(authToken)
        )
        // Key setup runs on the IO dispatcher in the activity's lifecycle scope and is not
        // awaited, so choosing the screen below does not wait for it.
        lifecycleOwner.lifecycleScope.launch(
            context = Dispatchers.IO,
            block = { ensureE2eeKeys(authToken) }
        )
        // Without a PIN, the user goes straight to home, and this branch repeats the poll
        // scheduling and the ready flag from the end of the method.
        if (!PinManager.isEnabled(hostActivity)) {
            MainActivity.setCurrentScreen(currentScreen, "home")
            DialogPollScheduler.schedule(hostActivity)
            MainActivity.setSessionReady(sessionReady, true)
            return
        }
        // When PIN is enabled, a locked session shows pinLock and an unlocked one shows home.
        if (!PinManager.isUnlocked(hostActivity)) {
            MainActivity.setCurrentScreen(currentScreen, "pinLock")
        } else {
            MainActivity.setCurrentScreen(currentScreen, "home")
        }
        DialogPollScheduler.schedule(hostActivity)
        MainActivity.setSessionReady(sessionReady, true)
    }
}
