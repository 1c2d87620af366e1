/*
 * Logs a user in through the REST API and, on success, fills the shared Compose state with the
 * token, username and user id. It then opens the socket and starts background work for key upload,
 * session saving and PIN-based screen choice. Failures reach the caller only as a message passed
 * to the callback.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import com.example.rlgram.data.SessionPreferences
import com.example.rlgram.network.JwtUserId
import com.example.rlgram.network.LoginRequest
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.SessionTokenHolder
import com.example.rlgram.network.SocketManager
import com.example.rlgram.security.E2eeManager
import com.example.rlgram.security.PinManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun performLogin(
    callback: (String) -> Unit,
    username: String,
    password: String,
    activity: MainActivity,
    authToken: MutableState<String>,
    loggedInUsername: MutableState<String>,
    currentUserId: MutableIntState,
    hostActivity: MainActivity,
    mainTab: MutableState<MainTab>,
    currentScreen: MutableState<String>,
) {
    // The version check runs before any network call, and a blocked result returns before any
    // session state is touched.
    val androidGate = evaluateAndroidVersionGate()
    if (androidGate.gate == AndroidVersionGate.BlockedOutdated) {
        callback("Требуется актуальная версия приложения")
        return
    }
    try {
        val response = RetrofitClient.api.login(LoginRequest(username, password))
        if (response.isSuccessful) {
            val body = response.body()
            // A missing body gives empty tokens rather than a failure, so a successful status
            // always proceeds.
            val token = body?.token ?: ""
            val refreshToken = body?.refreshToken ?: ""
            // The stored value carries the "Bearer " prefix, and the later calls read it from
            // authToken, not from token.
            authToken.value = "Bearer $token"
            SessionTokenHolder.updateTokens(token, refreshToken)
            loggedInUsername.value = username
            val parsedId = JwtUserId.fromBearerToken(authToken.value)
            currentUserId.intValue = parsedId
            SocketManager.connect(authToken.value)
            // This is launched and not awaited, so the function returns while key upload and
            // saving continue on the IO dispatcher.
            activity.lifecycleScope.launch(Dispatchers.IO) {
                E2eeManager.ensureKeysUploaded(authToken.value)
                // In stealth mode the session is not persisted.
                if (!SessionPreferences.getStealthMode(hostActivity)) {
                    SessionPreferences.savePersistedSession(
                        hostActivity,
                        authToken.value,
                        username,
                        parsedId,
                        refreshToken,
                    )
                    // The unread snapshot is reset to 0 before the poll is scheduled on the main
                    // thread.
                    SessionPreferences.setPollUnreadSnapshot(hostActivity, 0)
                    withContext(Dispatchers.Main) { scheduleDialogPoll(hostActivity) }
                }
            }
            mainTab.value = MainTab.Dialogs
            activity.lifecycleScope.launch {
                PinManager.syncFromServer(hostActivity, authToken.value)
                // The screen is chosen after the PIN sync: only an enabled and locked PIN leads to
                // "pinLock", and every other case leads to "home".
                currentScreen.value =
                    when {
                        !PinManager.isEnabled(hostActivity) -> "home"
                        !PinManager.isUnlocked(hostActivity) -> "pinLock"
                        else -> "home"
                    }
            }
        } else {
            callback("Неверный логин или пароль")
        }
    } catch (e: Exception) {
        // Any exception from the call or the updates above gives the same message; failures inside
        // the launched coroutines are not caught here.
        callback("Нет соединения с сервером")
    }
}
