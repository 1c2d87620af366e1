/*
 * Performs a full logout each time a Unit is emitted, because the class is a FlowCollector<Unit>
 * that can be passed straight to a flow's collect. Each emission clears the in-memory token, then
 * removes the persisted credentials and zeroes the poll unread snapshot on the IO dispatcher. It
 * then cancels dialog polling and closes the socket. Last, it resets the Compose state on the
 * caller's context. Unlike watchBlockedSession, it does not touch the selected chat or a
 * version-block message, and it ends on the login screen.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.rlgram.call.ActiveCallUi
import com.example.rlgram.call.IncomingCall
import com.example.rlgram.data.SessionPreferences
import com.example.rlgram.network.SessionTokenHolder
import com.example.rlgram.network.SocketManager
import com.example.rlgram.work.DialogPollScheduler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/** Wipes the stored session and returns the UI to the login screen on each emission. */
internal class SessionClearCollector(
    private val activity: MainActivity,
    private val authToken: MutableState<String>,
    private val loggedInUsername: MutableState<String>,
    private val currentUserId: MutableIntState,
    private val decoyMode: MutableState<Boolean>,
    private val activeCall: MutableState<ActiveCallUi?>,
    private val incomingCall: MutableState<IncomingCall?>,
    private val callRinging: MutableState<Boolean>,
    private val mainTab: MutableState<MainTab>,
    private val currentScreen: MutableState<String>,
) : FlowCollector<Unit> {
    /**
     * The Unit value carries no data; each call is simply one logout request.
     */
    override suspend fun emit(value: Unit) {
        SessionTokenHolder.clear()
        withContext(Dispatchers.IO) {
            SessionPreferences.clearPersistedCredentials(activity)
            // Zeroing the unread snapshot means the next session's poll starts counting from 0
            // rather than from the previous user's total.
            SessionPreferences.setPollUnreadSnapshot(activity, 0)
        }
        DialogPollScheduler.cancel(activity)
        SocketManager.disconnect()
        authToken.value = ""
        loggedInUsername.value = ""
        currentUserId.intValue = 0
        decoyMode.value = false
        activeCall.value = null
        incomingCall.value = null
        callRinging.value = false
        mainTab.value = MainTab.Dialogs
        // The screen switches only after every other field is reset, so the login screen opens
        // with no user data left.
        currentScreen.value = "login"
    }
}
