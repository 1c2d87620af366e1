/*
 * Collects session-expiry events and hands each one to a SessionClearCollector that is given the
 * activity and all the Compose state passed in here: token, user, decoy mode, call state, tab and
 * screen.
 */
package com.example.rlgram

import com.example.rlgram.network.AuthSession

/** Собирает [AuthSession.expired] и передаёт события в обработчик истечения сессии. */
internal suspend fun MainActivity.watchSessionExpiry(
    authToken: androidx.compose.runtime.MutableState<String>,
    loggedInUsername: androidx.compose.runtime.MutableState<String>,
    currentUserId: androidx.compose.runtime.MutableIntState,
    decoyMode: androidx.compose.runtime.MutableState<Boolean>,
    activeCall: androidx.compose.runtime.MutableState<com.example.rlgram.call.ActiveCallUi?>,
    incomingCall: androidx.compose.runtime.MutableState<com.example.rlgram.call.IncomingCall?>,
    callRinging: androidx.compose.runtime.MutableState<Boolean>,
    mainTab: androidx.compose.runtime.MutableState<MainTab>,
    currentScreen: androidx.compose.runtime.MutableState<String>,
) {
    // One collector instance is created per call and receives every emitted event; this function
    // returns only when the flow completes or the caller's coroutine is cancelled.
    AuthSession.expired.collect(
        SessionClearCollector(
            activity = this,
            authToken = authToken,
            loggedInUsername = loggedInUsername,
            currentUserId = currentUserId,
            decoyMode = decoyMode,
            activeCall = activeCall,
            incomingCall = incomingCall,
            callRinging = callRinging,
            mainTab = mainTab,
            currentScreen = currentScreen,
        ),
    )
}
