package com.example.rlgram

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.example.rlgram.call.ActiveCallUi
import com.example.rlgram.call.IncomingCall
import com.example.rlgram.network.SocketManager
import com.example.rlgram.notifications.MessageNotificationHelper
import com.example.rlgram.security.PinManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * The PIN lock check run when the app comes to the foreground, the lifecycle observers that
 * start that check, and the listeners that keep the incoming and active call state in step
 * with the socket events.
 *
 * Members used here and declared elsewhere in the class:
 * fun readFlag(state: MutableState<Boolean>): Boolean
 * fun readText(state: MutableState<String>): String
 * fun setFlag(state: MutableState<Boolean>, value: Boolean)
 * fun readIncomingCall(state: MutableState<IncomingCall?>): IncomingCall?
 * fun readActiveCall(state: MutableState<ActiveCallUi?>): ActiveCallUi?
 * fun setInCallFlag(state: MutableState<Boolean>, value: Boolean)
 * fun readVideoFlag(state: MutableState<Boolean>): Boolean
 * fun peerLabel(state: MutableState<ChatTarget?>, id: Int): String
 * fun showCallError(context: Context, msg: String, active: MutableState<ActiveCallUi?>, incoming: MutableState<IncomingCall?>, inCall: MutableState<Boolean>)
 * fun setRoute(state: MutableState<String>, route: String)
 * fun setChatTarget(state: MutableState<ChatTarget?>, target: ChatTarget?)
 * fun setIncomingCall(state: MutableState<IncomingCall?>, call: IncomingCall?)
 * fun setActiveCall(state: MutableState<ActiveCallUi?>, ui: ActiveCallUi?)
 * fun readString(state: State<String>): String
 */
class MainActivity : ComponentActivity() {

    private suspend fun maybeRequirePinLock(
        activity: MainActivity,
        pin: State<String>,
        locked: MutableState<Boolean>,
        chatTarget: MutableState<ChatTarget?>,
        route: MutableState<String>,
    ) {
        if (readString(pin).isEmpty()) return
        if (!PinManager.isEnabled(activity)) return
        // The session is locked either when the inactivity rule says so or when it was never
        // unlocked. Either case clears the open chat and sends the user to the PIN screen.
        if (PinManager.shouldLockAfterInactivity(activity) || !PinManager.isUnlocked(activity)) {
            PinManager.lockSession(activity)
            setFlag(locked, false)
            setChatTarget(chatTarget, null)
            setRoute(route, "pinLock")
        }
    }

    private fun DisposableEffectScope.pinLockLifecycleEffect(
        pinLockEnabled: MutableState<Boolean>,
        pinCode: State<String>,
        scope: CoroutineScope,
        activity: MainActivity,
        locked: MutableState<Boolean>,
        chatTarget: MutableState<ChatTarget?>,
        route: MutableState<String>,
    ): DisposableEffectResult {
        // No observer is registered when the PIN lock is off or no code is set. An empty onDispose
        // is still returned because the effect must yield a result.
        if (!readFlag(pinLockEnabled) || readString(pinCode).isEmpty()) return onDispose {}
        // This uses process-level lifecycle events, so switching between activities of this app
        // fires no ON_START or ON_STOP. Only leaving the app or returning to it does.
        val owner = ProcessLifecycleOwner.get()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    scope.launch {
                        maybeRequirePinLock(activity, pinCode, locked, chatTarget, route)
                    }
                }
                Lifecycle.Event.ON_STOP -> {
                    scope.launch {
                        // The background time stored here is what the inactivity check reads on
                        // the next ON_START.
                        PinManager.setLastBackgroundTime(activity, System.currentTimeMillis())
                    }
                }
                else -> {}
            }
        }
        owner.lifecycle.addObserver(observer)
        // The observer is removed when the effect leaves, so no check outlives the composition or
        // runs twice after the effect is re-run.
        return onDispose { owner.lifecycle.removeObserver(observer) }
    }

    private fun DisposableEffectScope.startLifecycleEffect(
        pinLockEnabled: MutableState<Boolean>,
        pinCode: State<String>,
        scope: CoroutineScope,
        activity: MainActivity,
        route: MutableState<*>,
        locked: MutableState<*>,
        chatTarget: MutableState<*>,
        biometricLockEnabled: MutableState<*>,
        pinAttempts: MutableIntState,
        chooseAccountPinError: MutableState<*>,
        chooseAccountBiometricOk: MutableState<*>,
    ): DisposableEffectResult {
        if (!readFlag(pinLockEnabled) || readString(pinCode).isEmpty()) return onDispose {}
        val owner = ProcessLifecycleOwner.get()
        val observer = LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_START) return@LifecycleEventObserver
            scope.launch {
                maybeShowBiometricPrompt(
                    activity, pinCode, route, locked, chatTarget,
                    biometricLockEnabled, pinAttempts, chooseAccountPinError, chooseAccountBiometricOk,
                )
            }
        }
        owner.lifecycle.addObserver(observer)
        return onDispose { owner.lifecycle.removeObserver(observer) }
    }

    private fun DisposableEffectScope.registerCallListeners(
        currentUserId: MutableState<String>,
        activity: MainActivity,
        activeCall: MutableState<ActiveCallUi?>,
        incomingCall: MutableState<IncomingCall?>,
        chatTarget: MutableState<ChatTarget?>,
        callVideoOutgoing: MutableState<Boolean>,
        callInfoInProgress: MutableState<Boolean>,
        context: Context,
    ): DisposableEffectResult {
        // No listeners are added until a user id is known.
        if (readText(currentUserId).isEmpty()) {
            return onDispose {}
        }
        val offIncoming = SocketManager.addIncomingCallListener { inc ->
            activity.runOnUiThread {
                // Only one call is handled at a time. An incoming call that arrives while another
                // call is active is rejected straight away and never shown.
                if (readActiveCall(activeCall) == null) {
                    setIncomingCall(incomingCall, inc)
                    // ProcessLifecycleOwner is STARTED while any activity of the app is visible.
                    // Below that the app is in the background, so a notification is posted as well
                    // as setting the state.
                    val ready = ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                    if (!ready) {
                        MessageNotificationHelper.notifyIncomingCall(
                            activity,
                            peerLabel(chatTarget, inc.callerId),
                            inc.isVideo,
                            inc.callId.hashCode(),
                        )
                    }
                } else {
                    SocketManager.rejectCall(inc.callId)
                }
            }
        }
        val offRinging = SocketManager.addCallRingingListener { callId, calleeId ->
            activity.runOnUiThread {
                // Ringing means our outgoing call reached the callee. The video flag therefore
                // comes from the choice made when dialling.
                setActiveCall(
                    activeCall,
                    ActiveCallUi(
                        callId = callId,
                        peerId = calleeId,
                        peerDisplayName = peerLabel(chatTarget, calleeId),
                        isOutgoing = true,
                        isVideo = readVideoFlag(callVideoOutgoing),
                    ),
                )
                setInCallFlag(callInfoInProgress, true)
                setIncomingCall(incomingCall, null)
            }
        }
        val offAccept = SocketManager.addCallAcceptedListener { callId ->
            activity.runOnUiThread {
                // For an outgoing call, acceptance only ends the in-progress state. For a matching
                // incoming call, that call becomes the active one.
                if (readActiveCall(activeCall)?.callId == callId) setInCallFlag(callInfoInProgress, false)
                val inc = readIncomingCall(incomingCall)
                if (inc != null && inc.callId == callId) {
                    setActiveCall(
                        activeCall,
                        ActiveCallUi(
                            callId = callId,
                            peerId = inc.callerId,
                            peerDisplayName = peerLabel(chatTarget, inc.callerId),
                            isOutgoing = false,
                            isVideo = inc.isVideo,
                        ),
                    )
                    setIncomingCall(incomingCall, null)
                    setInCallFlag(callInfoInProgress, false)
                }
            }
        }
        val offEnd = SocketManager.addCallEndedListener { callId, _ ->
            activity.runOnUiThread {
                // Only the call with this id is cleared. The in-progress flag is cleared whatever
                // the id.
                if (readActiveCall(activeCall)?.callId == callId) setActiveCall(activeCall, null)
                if (readIncomingCall(incomingCall)?.callId == callId) setIncomingCall(incomingCall, null)
                setInCallFlag(callInfoInProgress, false)
            }
        }
        val offErr = SocketManager.addCallErrorListener { msg ->
            activity.runOnUiThread {
                showCallError(context, msg, activeCall, incomingCall, callInfoInProgress)
            }
        }
        // Each add*Listener call returns an id used to remove that listener again.
        return onDispose {
            // Every listener is removed on dispose, so a re-run of the effect does not stack
            // duplicate handlers.
            SocketManager.removeListener(offIncoming)
            SocketManager.removeListener(offRinging)
            SocketManager.removeListener(offAccept)
            SocketManager.removeListener(offEnd)
            SocketManager.removeListener(offErr)
        }
    }

}
