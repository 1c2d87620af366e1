package com.example.rlgram

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.lifecycleScope
import com.example.rlgram.call.ActiveCallUi
import com.example.rlgram.call.IncomingCall
import com.example.rlgram.data.ThemeMode
import com.example.rlgram.network.NetworkUiState
import com.example.rlgram.network.SessionTokenHolder
import com.example.rlgram.network.SocketManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private fun goHome(state: MutableState<String>) {
        setScreen(state, "home")
    }

    private fun clearSelectionAndGoHome(selected: MutableState<String?>, screen: MutableState<String>) {
        setSelectedKey(selected, null)
        setScreen(screen, "home")
    }

    private fun goHomeAlt(screen: MutableState<String>) {
        setScreen(screen, "home")
    }

    private fun clearSelectionAndGoHomeAlt(selected: MutableState<String?>, screen: MutableState<String>) {
        setPickedKey(selected, null)
        setScreen(screen, "home")
    }

    /**
     * Applies the chosen mode; "decoy" and "deleted" have their own handling, and any other value
     * leaves decoy mode and goes home.
     */
    private fun applyModeChange(
        activity: MainActivity,
        decoyFlag: MutableState<Boolean>,
        tab: MutableState<MainTab>,
        chat: MutableState<ChatTarget?>,
        screen: MutableState<String>,
        cleanupActivity: MainActivity,
        loginField: MutableState<String>,
        mode: String,
    ) {
        when (mode) {
            "decoy" -> {
                setDecoyMode(decoyFlag, true)
                // Entering decoy mode resets the tab and drops the open chat, so the home screen
                // does not start on a chat opened before the switch.
                setTab(tab, MainTab.Dialogs)
                setChatTarget(chat, null)
                setScreen(screen, "home")
            }
            "deleted" -> {
                setDecoyMode(decoyFlag, false)
                // Очистка выполняется на IO, не блокируя главный поток.
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    AppThemePrefs.clearDeletedData(cleanupActivity)
                }
                // The token is cleared and the socket disconnected before the login screen, as in
                // logOutAndShowLogin.
                SessionTokenHolder.clear()
                SocketManager.disconnect()
                setLoginField(loginField, "")
                setScreen(screen, "login")
            }
            else -> {
                setDecoyMode(decoyFlag, false)
                setScreen(screen, "home")
            }
        }
    }

    private fun logOutAndShowLogin(loginField: MutableState<String>, screen: MutableState<String>) {
        SessionTokenHolder.clear()
        SocketManager.disconnect()
        setLoginField(loginField, "")
        setScreen(screen, "login")
    }

    private fun goBackHome(screen: MutableState<String>) {
        setScreen(screen, "home")
    }

    private fun openPeerProfile(screen: MutableState<String>) {
        setScreen(screen, "peerProfile")
    }

    private fun openPeerProfileAt(
        selectedIndex: MutableIntState,
        flag: MutableState<Boolean>,
        screen: MutableState<String>,
        i: Int,
    ) {
        // The index is stored and the flag cleared before the screen changes, so the profile opens
        // with the chosen entry.
        setSelectedIndex(selectedIndex, i)
        setFlagValue(flag, false)
        setScreen(screen, "peerProfile")
    }

    private fun openGroupInfo(screen: MutableState<String>) {
        setScreen(screen, "groupInfo")
    }

    private fun startAudioCall(
        context: Context,
        activeCall: MutableState<ActiveCallUi?>,
        incomingCall: MutableState<IncomingCall?>,
        videoFlag: MutableState<Boolean>,
        target: ChatTarget,
        launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
        pendingAction: MutableState<() -> Unit>,
    ) {
        // Only one call at a time: an active call or an unanswered incoming one blocks a new
        // outgoing call, shows a toast and returns before the video flag is touched.
        if (readActiveCall(activeCall) != null || readIncomingCall(incomingCall) != null) {
            Toast.makeText(
                context,
                "Уже идёт звонок",
                Toast.LENGTH_SHORT,
            ).show()
            return
        }

        // The video flag is set before the permission request, so it already matches this call
        // while the request is pending.
        setVideoCall(videoFlag, false)
        requestCallPermissions(
            launcher,
            context,
            pendingAction,
            false,
        ) {
            // The invite goes out only through the action handed to requestCallPermissions; false
            // marks it as an audio call.
            SocketManager.inviteCall(target.peerUserId, false)
        }
    }

    private fun startVideoCall(
        context: Context,
        activeCall: MutableState<ActiveCallUi?>,
        incomingCall: MutableState<IncomingCall?>,
        videoFlag: MutableState<Boolean>,
        target: ChatTarget,
        launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
        pendingAction: MutableState<() -> Unit>,
    ) {
        if (readActiveCall(activeCall) != null || readIncomingCall(incomingCall) != null) {
            Toast.makeText(
                context,
                "Уже идёт звонок",
                Toast.LENGTH_SHORT,
            ).show()
            return
        }

        setVideoCall(videoFlag, true)
        requestCallPermissions(
            launcher,
            context,
            pendingAction,
            true,
        ) {
            // true marks this invite as a video call, matching the flag set above.
            SocketManager.inviteCall(target.peerUserId, true)
        }
    }

    private fun returnToHome(screen: MutableState<String>) {
        setScreen(screen, "home")
    }

    private fun openDecoySettings(screen: MutableState<String>) {
        setScreen(screen, "decoySettings")
    }

    private fun openSpecialPins(screen: MutableState<String>) {
        setScreen(screen, "specialPins")
    }

    private fun openPremium(screen: MutableState<String>) {
        setScreen(screen, "premium")
    }

    private fun openPremiumAlt(screen: MutableState<String>) {
        setScreen(screen, "premium")
    }

    private fun openChat(screen: MutableState<String>) {
        setScreen(screen, "chat")
    }

    private fun clearChatAndGoHome(
        selected: MutableState<ChatTarget?>,
        screen: MutableState<String>,
    ) {
        setChatTarget(selected, null)
        setScreen(screen, "home")
    }

    private fun openSharedMedia(
        target: ChatTarget,
        chat: MutableState<ChatTarget?>,
        screen: MutableState<String>,
    ) {
        setOpenedChat(chat, target)
        setScreen(screen, "sharedMedia")
    }

    private fun openMemberScreen(
        target: ChatTarget,
        screen: MutableState<String>,
    ) {
        // Group targets open group info; all others open the peer profile.
        setScreen(screen, if (target.isGroup) "groupInfo" else "peerProfile")
    }

    private fun handleBackPress(
        flag: MutableState<Boolean>,
        selectedIndex: MutableIntState,
        screen: MutableState<String>,
    ) {
        // When the flag is set, back clears it and resets the selected index to 0 before going
        // home; otherwise back goes to the chat screen.
        if (readFlagValue(flag)) {
            setFlagValue(flag, false)
            setSelectedIndex(selectedIndex, 0)
            setScreen(screen, "home")
        } else {
            setScreen(screen, "chat")
        }
    }

    private fun openChatOrLoadMedia(
        target: ChatTarget?,
        activity: MainActivity,
        flag: MutableState<Boolean>,
        i: Int,
        state1: MutableState<ChatTarget?>,
        state2: MutableState<Boolean>,
        counter: MutableIntState,
        screen: MutableState<String>,
    ) {
        // With the flag set or no target, media is loaded in a coroutine instead, and the return
        // keeps the screen from switching to chat here; lifecycleScope cancels the load with the
        // activity.
        if (readFlagValue(flag) || target == null) {
            activity.lifecycleScope.launch {
                loadChatMedia(i, state1, state2, flag, counter, screen)
            }
            return
        }

        setScreen(screen, "chat")
    }

    private fun openCallFlow(
        activity: MainActivity,
        i: Int,
        context: Context,
        flag: MutableState<Boolean>,
        state1: MutableState<ChatTarget?>,
        state2: MutableState<Boolean>,
        counter: MutableIntState,
        screen: MutableState<String>,
    ) {
        activity.lifecycleScope.launch {
            startCallFlow(i, context, flag, state1, state2, counter, screen)
        }
    }

    private fun openSharedMediaAlt(
        target: ChatTarget,
        chat: MutableState<ChatTarget?>,
        screen: MutableState<String>,
    ) {
        setOpenedChat(chat, target)
        setScreen(screen, "sharedMedia")
    }

    private fun startCallFromChat(
        context: Context,
        screen: MutableState<String>,
        activeCall: MutableState<ActiveCallUi?>,
        incomingCall: MutableState<IncomingCall?>,
        videoFlag: MutableState<Boolean>,
        target: ChatTarget,
        launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
        pendingAction: MutableState<() -> Unit>,
    ) {
        // The screen switches to chat before the busy check, so the user lands on the chat screen
        // even when the call is refused.
        setScreen(screen, "chat")

        if (readActiveCall(activeCall) != null || readIncomingCall(incomingCall) != null) {
            Toast.makeText(
                context,
                "Уже идёт звонок",
                Toast.LENGTH_SHORT,
            ).show()
            return
        }

        setVideoCall(videoFlag, false)
        requestCallPermissions(
            launcher,
            context,
            pendingAction,
            false,
        ) {
            SocketManager.inviteCall(target.peerUserId, false)
        }
    }

    private fun acceptIncomingCall(
        call: IncomingCall,
        chat: MutableState<ChatTarget?>,
        activeCall: MutableState<ActiveCallUi?>,
        incomingCall: MutableState<IncomingCall?>,
        launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
        context: Context,
        pendingAction: MutableState<() -> Unit>,
    ) {
        // The accept and the new call UI are passed as the action for requestCallPermissions, so
        // neither happens here directly; call.isVideo tells it which permissions the call needs.
        requestCallPermissions(
            launcher,
            context,
            pendingAction,
            call.isVideo,
        ) {
            SocketManager.acceptCall(call.callId)

            // The active call is set before the incoming call is cleared, so there is no moment
            // when both are null and the busy check in the start methods would let a second call
            // through.
            setActiveCall(
                activeCall,
                ActiveCallUi(
                    call.callId,
                    call.callerId,
                    peerLabel(chat, call.callerId),
                    false,
                    call.isVideo,
                ),
            )

            setIncomingCall(incomingCall, null)
        }
    }

    private fun rejectIncomingCall(
        call: IncomingCall,
        incomingCall: MutableState<IncomingCall?>,
    ) {
        // The server is told about the rejection first, then the local incoming call is cleared so
        // the UI drops it.
        SocketManager.rejectCall(call.callId)
        setIncomingCall(incomingCall, null)
    }

    private fun clearCallState(
        activeCall: MutableState<ActiveCallUi?>,
        hidden: MutableState<Boolean>,
    ) {
        // The hidden flag is reset along with the call, so it does not carry over to the next
        // call.
        setActiveCall(activeCall, null)
        setCallHidden(hidden, false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newer intent rather than the one that
        // started the activity.
        setIntent(intent)
        consumeProfileDeeplink(intent)
    }

    private fun readThemeMode(state: State<ThemeMode>): ThemeMode = state.value

    private fun setScreen(state: MutableState<String>, s: String) { state.value = s }

    private fun setLoginField(state: MutableState<String>, s: String) { state.value = s }

    private fun setStatusText(state: MutableState<String>, s: String) { state.value = s }

    /**
     * intValue writes the Int without boxing, which is why counters use MutableIntState.
     */
    private fun setCounter(state: MutableIntState, i: Int) { state.intValue = i }

    private fun setTab(state: MutableState<MainTab>, tab: MainTab) { state.value = tab }

    private fun setChatTarget(state: MutableState<ChatTarget?>, target: ChatTarget?) { state.value = target }

    private fun setLabelText(state: MutableState<String>, s: String) { state.value = s }

    private fun setDraftText(state: MutableState<String>, s: String) { state.value = s }

    private fun setIncomingCall(state: MutableState<IncomingCall?>, call: IncomingCall?) { state.value = call }

    private fun setActiveCall(state: MutableState<ActiveCallUi?>, ui: ActiveCallUi?) { state.value = ui }

    private fun setScrollIndex(state: MutableIntState, i: Int) { state.intValue = i }

    private fun setSelectedIndex(state: MutableIntState, i: Int) { state.intValue = i }

    private fun setOpenedChat(state: MutableState<ChatTarget?>, target: ChatTarget?) { state.value = target }

    private fun setSelectedKey(state: MutableState<String?>, s: String?) { state.value = s }

    private fun setPickedKey(state: MutableState<String?>, s: String?) { state.value = s }

    private fun readCount(state: State<Int>): Int = state.value

    private fun readFirstText(state: State<String>): String = state.value

    private fun readSecondText(state: State<String>): String = state.value

    private fun readNetworkState(state: State<NetworkUiState>): NetworkUiState = state.value

    private fun readThirdText(state: State<String>): String = state.value

    private fun readFourthText(state: State<String>): String = state.value

    /**
     * The stored value is a function, run later by whoever reads this state.
     */
    private fun setPendingAction(state: MutableState<() -> Unit>, function: () -> Unit) { state.value = function }

}
