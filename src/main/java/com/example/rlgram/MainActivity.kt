/*
 * Runs the app's single-activity Compose UI. The activity copies deep links and notification taps
 * from each intent into flows and one int state. AppContent keeps the session, navigation and call
 * values in remembered states and picks a screen from a route string. Effects keyed on the ready
 * flag, the token and the route hand those states to routines for startup, PIN locking, version
 * gating, deep links, offline sync and push registration. Call and message events from
 * SocketManager arrive through listeners registered in disposable effects, are moved to the UI
 * thread and written into the same states, which the overlays and AppState.callController read.
 */
package com.example.rlgram

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.example.rlgram.call.ActiveCallUi
import com.example.rlgram.call.IncomingCall
import com.example.rlgram.call.IncomingCallOverlay
import com.example.rlgram.call.VideoCallScreen
import com.example.rlgram.chat.MessagePreview
import com.example.rlgram.data.AppPreferences
import com.example.rlgram.data.ThemeMode
import com.example.rlgram.network.MessageDto
import com.example.rlgram.network.NetworkConnectivity
import com.example.rlgram.network.NetworkUiState
import com.example.rlgram.network.OfflineSync
import com.example.rlgram.network.SessionTokenHolder
import com.example.rlgram.network.SocketManager
import com.example.rlgram.notifications.MessageNotificationHelper
import com.example.rlgram.security.E2eeCrypto
import com.example.rlgram.security.E2eeManager
import com.example.rlgram.security.PinLockScreen
import com.example.rlgram.security.PinManager
import com.example.rlgram.security.PinSettingsScreen
import com.example.rlgram.ui.AdminQrScanScreen
import com.example.rlgram.ui.DecoySettingsScreen
import com.example.rlgram.ui.PremiumHubScreen
import com.example.rlgram.ui.SpecialPinScreen
import com.example.rlgram.ui.WebQrScanScreen
import com.example.rlgram.ui.theme.RLGramTheme
import com.example.rlgram.work.DialogPollScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the deep-link buffers, which outlive any single intent, and the composition that reads
 * them. The private handlers below take the states they change as parameters, so each screen
 * callback only names the states it needs.
 */
class MainActivity : ComponentActivity() {
    /** Буфер deep-link: ID профиля (0 — нет). */
    private val _deeplinkProfileUserId = MutableStateFlow(0)
    /**
     * Read-only view handed to AppContent. Only consumeProfileDeeplink and clearDeeplinkProfile
     * write the backing flow. A StateFlow drops a value equal to its current one, so the same id
     * only arrives again after a clear back to 0.
     */
    val deeplinkProfileUserId = _deeplinkProfileUserId.asStateFlow()

    /**
     * Pending admin QR session, with null meaning none. consumeProfileDeeplink sets it from an
     * intent, and clearDeeplinkAdminSession resets it to null.
     */
    private val _deeplinkAdminSession = MutableStateFlow<String?>(null)
    val deeplinkAdminSession = _deeplinkAdminSession.asStateFlow()

    /**
     * Pending web login session, handled the same way as the admin session: null means none, and a
     * newer intent with a session replaces an older one.
     */
    private val _deeplinkWebSession = MutableStateFlow<String?>(null)

    val deeplinkWebSession = _deeplinkWebSession.asStateFlow()

    /** Sender whose DM a tapped message notification opens ("open_sender_id"; 0 — none). */
    private val openSender = mutableIntStateOf(0)

    /**
     * Copies each kind of request found in the intent into its own buffer. A null parse result or
     * a missing extra leaves that buffer untouched, so one intent can carry several requests, and
     * a later intent without a given request does not cancel one already pending. Example: an
     * intent with only the open-sender extra set to 12 changes nothing but openSender, which
     * becomes 12.
     */
    private fun consumeProfileDeeplink(intent: Intent?) {
        val id = parseProfileUserIdFromIntent(intent)
        // Ids of 0 or below are ignored, because 0 is this buffer's value for no pending profile.
        if (id != null && id > 0) {
            _deeplinkProfileUserId.value = id
        }
        // A non-null session from the intent replaces any admin session still pending. A null
        // result keeps the pending one.
        parseAdminLoginSessionFromIntent(intent)?.let { s ->
            _deeplinkAdminSession.value = s
        }
        parseWebLoginSessionFromIntent(intent)?.let { s ->
            _deeplinkWebSession.value = s
        }
        // getIntExtra returns the default 0 when the extra is absent, and takeIf drops that value
        // along with negative ids. Only a positive sender id overwrites the pending one.
        intent?.getIntExtra(MessageNotificationHelper.EXTRA_OPEN_SENDER_ID, 0)?.takeIf { it > 0 }?.let { openSender.intValue = it }
    }

    /**
     * Resets the buffer to its none value once the request is handled. Without this reset, a
     * second link with the same id would not reach collectors.
     */
    fun clearDeeplinkProfile() {
        _deeplinkProfileUserId.value = 0
    }

    fun clearDeeplinkAdminSession() {
        _deeplinkAdminSession.value = null
    }

    fun clearDeeplinkWebSession() {
        _deeplinkWebSession.value = null
    }

    /**
     * E2EE setup and the offline ack listeners are set up before the intent is read and before
     * setContent. Every effect started by the first composition therefore runs after both calls.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        E2eeManager.init(this)
        OfflineSync.bindAckListeners()
        consumeProfileDeeplink(intent)
        setContent {
            // The first frame uses SYSTEM until the preference flow emits a stored mode.
            val themeMode by AppPreferences.themeModeFlow(this).collectAsState(initial = ThemeMode.SYSTEM)
            RLGramTheme(themeMode = themeMode) {
                val callState by AppState.callController.state.collectAsState()
                // True only for a ringing call that this device started. Example: Idle or
                // Connected makes the cast null, so the value is false.
                val outgoing = (callState as? CallState.Ringing)?.outgoing == true
                // A call can be left for the mini view while it rings or is connected.
                AppRoot(
                    activity = this,
                    deeplinkProfileId = deeplinkProfileUserId,
                    clearDeeplinkProfile = { clearDeeplinkProfile() },
                    deeplinkAdminSession = deeplinkAdminSession,
                    clearDeeplinkAdminSession = { clearDeeplinkAdminSession() },
                    deeplinkWebSession = deeplinkWebSession,
                    clearDeeplinkWebSession = { clearDeeplinkWebSession() },
                    canLeaveMiniCall = (callState as? CallState.Connected)?.callId != null || (callState as? CallState.Ringing)?.callId != null ||
                        (outgoing && (callState as? CallState.Ringing)?.callId != null)
                )
            }
        }
    }

    /**
     * One of several one-line route writers. Route names are plain strings matched by the when in
     * AppContent, so a misspelt name falls to that when's empty else branch and draws no screen.
     */
    private fun goHome(state: MutableState<String>) {
        setScreen(state, "home")
    }

    /**
     * The web session is cleared before the route changes, so the scanned session is not kept
     * after the QR screen is left this way.
     */
    private fun clearWebQrSessionAndGoHome(webQrSession: MutableState<String?>, screen: MutableState<String>) {
        setWebQrSession(webQrSession, null)
        setScreen(screen, "home")
    }

    /**
     * Same as the web variant, for the admin QR session.
     */
    private fun clearAdminQrSessionAndGoHome(adminQrSession: MutableState<String?>, screen: MutableState<String>) {
        setAdminQrSession(adminQrSession, null)
        setScreen(screen, "home")
    }

    /**
     * Applies the result the PIN screen reports. "decoy" enters decoy mode and "deleted" wipes
     * local data and signs out. Any other string, including an unknown one, counts as a normal
     * unlock. The caller passes the same activity as both activity and cleanupActivity.
     */
    private fun applyModeChange(
        activity: MainActivity,
        decoyFlag: MutableState<Boolean>,
        tab: MutableState<MainTab>,
        chat: MutableState<ChatTarget?>,
        screen: MutableState<String>,
        cleanupActivity: MainActivity,
        authToken: MutableState<String>,
        mode: String,
    ) {
        when (mode) {
            "decoy" -> {
                // Entering decoy mode also resets the tab to Dialogs and drops the open chat, so
                // the chat and tab open before the lock are not shown.
                setDecoyMode(decoyFlag, true)
                setTab(tab, MainTab.Dialogs)
                setChatTarget(chat, null)
                setScreen(screen, "home")
            }
            "deleted" -> {
                // The deleted path leaves decoy mode before signing out, so the welcome screen
                // does not start in decoy mode.
                setDecoyMode(decoyFlag, false)
                // Очистка выполняется на IO, не блокируя главный поток.
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    LocalAccountData.clearDeletedData(cleanupActivity)
                }
                // The token is cleared and the socket disconnected before the welcome screen, as in
                // logOutAndShowLogin.
                SessionTokenHolder.clear()
                SocketManager.disconnect()
                setAuthToken(authToken, "")
                // This path ends on the welcome screen, while logOutAndShowLogin ends on the login
                // screen.
                setScreen(screen, "welcome")
            }
            else -> {
                // Normal unlock: leaves decoy mode and returns home, keeping the open chat and the
                // tab.
                setDecoyMode(decoyFlag, false)
                setScreen(screen, "home")
            }
        }
    }

    /**
     * The PIN screen's logout. The token holder and socket are cleared before the Compose token.
     * When the token-keyed effects rerun on the empty token, the call listeners they register are
     * replaced by a no-op.
     */
    private fun logOutAndShowLogin(authToken: MutableState<String>, screen: MutableState<String>) {
        SessionTokenHolder.clear()
        SocketManager.disconnect()
        setAuthToken(authToken, "")
        setScreen(screen, "login")
    }

    private fun goBackHome(screen: MutableState<String>) {
        setScreen(screen, "home")
    }

    private fun openPeerProfile(screen: MutableState<String>) {
        setScreen(screen, "peerProfile")
    }

    /**
     * Stores the index, clears the given flag and opens the profile route, in that order, so the
     * profile screen composes with both values already set.
     */
    private fun openPeerProfileAt(
        selectedIndex: MutableIntState,
        flag: MutableState<Boolean>,
        screen: MutableState<String>,
        i: Int,
    ) {
        setSelectedIndex(selectedIndex, i)
        setFlagValue(flag, false)
        setScreen(screen, "peerProfile")
    }

    private fun openGroupInfo(screen: MutableState<String>) {
        setScreen(screen, "groupInfo")
    }

    /**
     * Direct-chat audio call. A second call is refused while one is active or ringing in.
     * Otherwise the call is marked as audio and the invite is sent once the microphone permission
     * is held or granted.
     */
    private fun startAudioCall(
        context: Context,
        activeCall: MutableState<ActiveCallUi?>,
        incomingCall: MutableState<IncomingCall?>,
        videoFlag: MutableState<Boolean>,
        target: ChatTarget,
        launcher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
        pendingAction: MutableState<(() -> Unit)?>,
    ) {
        // Either an active call or a pending incoming call blocks a new one. The toast is the only
        // effect, and no state changes.
        if (readActiveCall(activeCall) != null || readIncomingCall(incomingCall) != null) {
            Toast.makeText(
                context,
                "Уже идёт звонок",
                Toast.LENGTH_SHORT,
            ).show()
            return
        }

        // Set before the permission request. The invite may run later from the permission
        // callback, and the ringing listener reads this flag when the server reports ringing to
        // build the initiator's ActiveCallUi.
        setVideoCall(videoFlag, false)
        requestCallPermissions(
            launcher,
            context,
            pendingAction,
            false,
        ) {
            // Runs at once if the microphone is already granted. Otherwise onCallPermissionsResult
            // runs it after a full grant, or drops it on any denial.
            SocketManager.inviteCall(target.peerUserId, false)
        }
    }

    /**
     * Same steps as startAudioCall, but with the video flag set to true. requestCallPermissions
     * then also requires the camera.
     */
    private fun startVideoCall(
        context: Context,
        activeCall: MutableState<ActiveCallUi?>,
        incomingCall: MutableState<IncomingCall?>,
        videoFlag: MutableState<Boolean>,
        target: ChatTarget,
        launcher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
        pendingAction: MutableState<(() -> Unit)?>,
    ) {
        if (readActiveCall(activeCall) != null || readIncomingCall(incomingCall) != null) {
            Toast.makeText(
                context,
                "Уже идёт звонок",
                Toast.LENGTH_SHORT,
            ).show()
            return
        }

        // Set before the request for the same reason as in the audio call: the ringing listener
        // reads it later.
        setVideoCall(videoFlag, true)
        requestCallPermissions(
            launcher,
            context,
            pendingAction,
            true,
        ) {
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

    private fun openChat(screen: MutableState<String>) {
        setScreen(screen, "chat")
    }

    /**
     * Used when a group is deleted. The chat target is cleared before going home, so the chat and
     * groupInfo routes have no target to show afterwards.
     */
    private fun clearChatAndGoHome(
        selected: MutableState<ChatTarget?>,
        screen: MutableState<String>,
    ) {
        setChatTarget(selected, null)
        setScreen(screen, "home")
    }

    /**
     * Stores the target in the media state, which the sharedMedia route prefers over selectedChat.
     * The media screen keeps this chat even if the selection changes later.
     */
    private fun openSharedMedia(
        target: ChatTarget,
        chat: MutableState<ChatTarget?>,
        screen: MutableState<String>,
    ) {
        setOpenedChat(chat, target)
        setScreen(screen, "sharedMedia")
    }

    /**
     * Back from shared media goes to group info for a group and to the peer profile otherwise.
     * This matches the sharedMedia case of handleBack.
     */
    private fun openMemberScreen(
        target: ChatTarget,
        screen: MutableState<String>,
    ) {
        setScreen(screen, if (target.isGroup) "groupInfo" else "peerProfile")
    }

    /**
     * The profile screen's own back button. It mirrors the peerProfile branch of handleBack, so
     * the system back and the on-screen back lead to the same place.
     */
    private fun handleBackPress(
        profileFromDeeplink: MutableState<Boolean>,
        profileViewUserId: MutableIntState,
        screen: MutableState<String>,
    ) {
        // A profile opened on its own (a deep link or a tapped user) clears that mark and the
        // profile id before going home; otherwise back goes to the chat screen.
        if (readFlagValue(profileFromDeeplink)) {
            setProfileFromDeeplink(profileFromDeeplink, false)
            setProfileViewUserId(profileViewUserId, 0)
            setScreen(screen, "home")
        } else {
            setScreen(screen, "chat")
        }
    }

    /**
     * The profile screen's message button. When the profile was reached from the open chat,
     * selectedChat already holds that conversation, so switching the route is enough. ensureDmChat
     * receives every state it may update, including the standalone mark and the profile id.
     */
    private fun openChatOrEnsureDm(
        target: ChatTarget?,
        activity: MainActivity,
        profileFromDeeplink: MutableState<Boolean>,
        userId: Int,
        authToken: MutableState<String>,
        selectedChat: MutableState<ChatTarget?>,
        profileViewUserId: MutableIntState,
        screen: MutableState<String>,
    ) {
        // For a profile opened on its own or with no target, the DM is opened (or created) in a
        // coroutine instead, and the return keeps the screen from switching to chat here;
        // lifecycleScope cancels the request with the activity.
        if (readFlagValue(profileFromDeeplink) || target == null) {
            activity.lifecycleScope.launch {
                ensureDmChat(userId, authToken, selectedChat, profileFromDeeplink, profileViewUserId, screen)
            }
            return
        }

        // Reached only for a profile tied to the open chat.
        setScreen(screen, "chat")
    }

    /**
     * Always goes through ensureSecretChat in the activity's lifecycleScope, whether or not the
     * profile was opened on its own. Unlike the DM path, it also takes a context.
     */
    private fun openSecretChat(
        activity: MainActivity,
        userId: Int,
        context: Context,
        profileFromDeeplink: MutableState<Boolean>,
        authToken: MutableState<String>,
        selectedChat: MutableState<ChatTarget?>,
        profileViewUserId: MutableIntState,
        screen: MutableState<String>,
    ) {
        activity.lifecycleScope.launch {
            ensureSecretChat(context, userId, authToken, selectedChat, profileFromDeeplink, profileViewUserId, screen)
        }
    }

    /**
     * The profile screen's call button. The route returns to chat first, and the call started here
     * is always audio.
     */
    private fun startCallFromChat(
        context: Context,
        screen: MutableState<String>,
        activeCall: MutableState<ActiveCallUi?>,
        incomingCall: MutableState<IncomingCall?>,
        videoFlag: MutableState<Boolean>,
        target: ChatTarget,
        launcher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
        pendingAction: MutableState<(() -> Unit)?>,
    ) {
        // The route switches before the busy check, so even a refused call leaves the profile and
        // shows the chat.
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

    /**
     * Accepts only after the permissions are in place: the microphone, plus the camera for a video
     * call. If any permission is denied, the pending action is dropped, so the incoming call stays
     * and its overlay remains on screen.
     */
    private fun acceptIncomingCall(
        call: IncomingCall,
        chat: MutableState<ChatTarget?>,
        activeCall: MutableState<ActiveCallUi?>,
        incomingCall: MutableState<IncomingCall?>,
        launcher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
        context: Context,
        pendingAction: MutableState<(() -> Unit)?>,
    ) {
        requestCallPermissions(
            launcher,
            context,
            pendingAction,
            call.isVideo,
        ) {
            // The accept is sent before the UI changes. If the server's accepted event for this id
            // arrives afterwards, the listener finds the incoming call already cleared and only
            // resets the ringing flag.
            SocketManager.acceptCall(call.callId)

            // This side is recorded as not the initiator, with the label taken from the open chat
            // when it is the caller's DM.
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

            // Clearing the incoming call removes the overlay, so VideoCallScreen is the only call
            // UI left.
            setIncomingCall(incomingCall, null)
        }
    }

    /**
     * Sends the rejection and hides the overlay. The active call state is not touched.
     */
    private fun rejectIncomingCall(
        call: IncomingCall,
        incomingCall: MutableState<IncomingCall?>,
    ) {
        SocketManager.rejectCall(call.callId)
        setIncomingCall(incomingCall, null)
    }

    /**
     * Only local state changes here. This method sends no socket message.
     */
    private fun clearCallState(
        activeCall: MutableState<ActiveCallUi?>,
        callRinging: MutableState<Boolean>,
    ) {
        // The ringing flag is reset along with the call, so it does not carry over to the next
        // call.
        setActiveCall(activeCall, null)
        setInCallFlag(callRinging, false)
    }

    /**
     * setIntent keeps getIntent() in step with the newest intent. consumeProfileDeeplink then
     * fills the same buffers that onCreate used, which the running composition already collects.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        consumeProfileDeeplink(intent)
    }

    /**
     * Each mutableStateOf is kept twice: as the state object, handed to helpers that write it, and
     * as a delegated var read here. A write through either is seen by the other on the next
     * recomposition. The effects are declared before the ready gate, so they run while only the
     * blank box is drawn.
     */
    @Composable
    internal fun AppContent(
        themeMode: State<ThemeMode>,
        deeplinkProfileUserId: StateFlow<Int>,
        deeplinkAdminSession: StateFlow<String?>,
        deeplinkWebSession: StateFlow<String?>,
    ) {
        // Stays false until SessionStartupRoutine sets it. The ready gate below keeps screens and
        // back handling off until then.
        val sessionReady = remember { mutableStateOf(false) }
        var ready by sessionReady
        // Starts on welcome. SessionStartupRoutine receives this state and may set another route
        // before ready turns true.
        val currentScreen = remember { mutableStateOf("welcome") }
        var route by currentScreen
        val authToken = remember { mutableStateOf("") }
        var token by authToken
        val loggedInUsername = remember { mutableStateOf("") }
        var userName by loggedInUsername
        val currentUserId = remember { mutableIntStateOf(0) }
        var myUserId by currentUserId
        val stealthMode = remember { mutableStateOf(false) }
        var stealthOn by stealthMode
        val decoyModeState = remember { mutableStateOf(false) }
        var decoyMode by decoyModeState
        val mainTab = remember { mutableStateOf(MainTab.Dialogs) }
        var tab by mainTab
        val selectedChatState = remember { mutableStateOf<ChatTarget?>(null) }
        var selectedChat by selectedChatState
        val versionBlockedMessage = remember { mutableStateOf<String?>(null) }
        var blockedMessage by versionBlockedMessage
        val appDownloadUrl = remember { mutableStateOf<String?>(null) }
        var downloadUrl by appDownloadUrl
        val incomingCallState = remember { mutableStateOf<IncomingCall?>(null) }
        var incomingCall by incomingCallState
        val activeCallState = remember { mutableStateOf<ActiveCallUi?>(null) }
        var activeCall by activeCallState
        // True between the server's ringing event and the accept, error or end of that call. It
        // drives the Ringing state passed to callController and the ringing look of
        // VideoCallScreen.
        val callRinging = remember { mutableStateOf(false) }
        var ringing by callRinging
        // Starts true and is overwritten by each start*Call. Among the listeners, only the ringing
        // one reads it, to choose audio or video for the initiator.
        val callVideoOutgoing = remember { mutableStateOf(true) }
        // Sender id comes from the "open_sender_id" extra of the launching or a later intent, 0 when absent.
        val pendingOpenSenderId = openSender
        // This is the activity's own state, not a remembered one, so a value written by
        // onNewIntent reaches this composition directly.
        var openSenderId by pendingOpenSenderId
        // 0 means no profile was chosen on its own. The peerProfile route then falls back to the
        // open chat's peer.
        val profileViewUserId = remember { mutableIntStateOf(0) }
        var profileUserId by profileViewUserId
        // Marks a profile opened without a chat context. It hides the chat-bound actions on the
        // profile screen and decides where back goes.
        val profileFromDeeplink = remember { mutableStateOf(false) }
        var profileStandalone by profileFromDeeplink
        // Set by openSharedMedia and preferred by the sharedMedia route over selectedChat.
        val mediaTargetState = remember { mutableStateOf<ChatTarget?>(null) }
        var mediaTarget by mediaTargetState
        // Admin and web sessions waiting for their QR screens. Menu openings reset them to null,
        // and the deep-link routines receive them to fill in.
        val adminQrSession = remember { mutableStateOf<String?>(null) }
        var adminSession by adminQrSession
        val webQrSession = remember { mutableStateOf<String?>(null) }
        var webSession by webQrSession
        // collectAsState turns each buffered flow into Compose state, so a newly buffered value
        // restarts the effects keyed on it.
        val pendingProfileDeeplink = deeplinkProfileUserId.collectAsState()
        val deeplinkProfile by pendingProfileDeeplink
        val pendingAdminSession = deeplinkAdminSession.collectAsState()
        val deeplinkAdmin by pendingAdminSession
        val pendingWebSession = deeplinkWebSession.collectAsState()
        val deeplinkWeb by pendingWebSession
        val context = LocalContext.current

        // Display name for a caller; falls back to the open chat's title when it is the same user.
        fun peerLabel(userId: Int): String =
            selectedChat?.takeIf { it.peerUserId == userId }?.title ?: "Пользователь $userId"

        // The result callback is empty: granting or denying notifications changes nothing here.
        val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

        LaunchedEffect(token) {
            // The push token is registered and POST_NOTIFICATIONS asked for on every token change
            // while logged in. The result is ignored.
            notificationRegistration(context, notificationPermission, authToken)
        }

        // Also keyed on ready and token, so the routine runs again when the session becomes ready
        // or the token changes. A sender id buffered earlier is handed over again then.
        LaunchedEffect(ready, token, openSenderId) {
            openPendingSenderChat(this@MainActivity, sessionReady, authToken, pendingOpenSenderId, selectedChatState, currentScreen, mainTab)
        }

        LaunchedEffect(ready, token, deeplinkProfile) {
            // Clearing the flow consumes the request, so the same id does not reopen the profile
            // when the effect restarts. A repeat link with the same id still fires because the
            // value passed through 0.
            openProfileDeeplink(this@MainActivity, sessionReady, authToken, pendingProfileDeeplink, profileViewUserId, profileFromDeeplink, currentScreen)
        }

        // Also keyed on route, so a pending admin session is handed to the routine after every
        // screen change, not only when the link arrives.
        LaunchedEffect(ready, token, deeplinkAdmin, route) {
            openAdminQrDeeplink(this@MainActivity, pendingAdminSession, sessionReady, authToken, adminQrSession, currentScreen)
        }

        // Same keys as the admin effect, including route, for the web login session.
        LaunchedEffect(ready, token, deeplinkWeb, route) {
            openWebQrDeeplink(this@MainActivity, pendingWebSession, sessionReady, authToken, webQrSession, currentScreen)
        }

        val networkState = NetworkConnectivity.state.collectAsState()
        val network by networkState
        // Reruns on every change of network state, token or ready, passing the live network state
        // to flushOfflineQueue.
        LaunchedEffect(network, token, ready) {
            flushOfflineQueue(context, sessionReady, authToken, networkState)
        }

        // Runs once for this composition. The routine gets the download URL, token, user, version
        // message, stealth, route and ready states, and the blank box below stays until it sets
        // ready.
        LaunchedEffect(Unit) {
            SessionStartupRoutine(
                this@MainActivity, this@MainActivity, appDownloadUrl, authToken, loggedInUsername, currentUserId,
                versionBlockedMessage, stealthMode, currentScreen, sessionReady,
            )()
        }

        val scope = rememberCoroutineScope()
        // rememberUpdatedState keeps the same State object across recompositions while its value
        // follows the token. Long-lived observers hold latestAuthToken and read the current token
        // without being re-created.
        val tokenState = rememberUpdatedState(token)
        val latestAuthToken = tokenState
        val routeState = rememberUpdatedState(route)

        // The key is whether a token exists, not the token itself. A refreshed token therefore
        // does not re-register the lifecycle observer, while login and logout do.
        DisposableEffect(ready, tokenState.value.isNotEmpty()) {
            pinLockLifecycleEffect(sessionReady, latestAuthToken, scope, this@MainActivity, decoyModeState, selectedChatState, currentScreen)
        }

        // Restarts on every route change, which cancels the previous watch and starts a new one
        // with the current route.
        LaunchedEffect(ready, tokenState.value.isNotEmpty(), routeState.value) {
            watchInactivityLock(this@MainActivity, sessionReady, latestAuthToken, currentScreen, decoyModeState, selectedChatState)
        }

        // Called again on each route change, and when a token appears or disappears.
        LaunchedEffect(route, tokenState.value.isNotEmpty()) {
            pinActivityTouch(latestAuthToken, currentScreen)
        }

        // Started when ready changes. It gets the composition scope along with the token, user id
        // and name states.
        LaunchedEffect(ready) {
            sessionTokenObserver(sessionReady, scope, this@MainActivity, authToken, currentUserId, loggedInUsername)
        }

        // Runs on each route change, with the states a blocked version may clear.
        LaunchedEffect(route) {
            versionGateCheck(currentScreen, appDownloadUrl, this@MainActivity, authToken, loggedInUsername, currentUserId, versionBlockedMessage)
        }

        // Starts once and lives as long as this composition. It receives the session, decoy, call,
        // tab and route states.
        LaunchedEffect(Unit) {
            watchSessionExpiry(authToken, loggedInUsername, currentUserId, decoyModeState, activeCallState, incomingCallState, callRinging, mainTab, currentScreen)
        }

        // Also started once. Unlike the expiry watcher, it also gets the download URL, the blocked
        // message and the open chat.
        LaunchedEffect(Unit) {
            watchBlockedSession(
                appDownloadUrl, versionBlockedMessage, authToken, loggedInUsername, currentUserId, decoyModeState,
                selectedChatState, activeCallState, incomingCallState, callRinging, mainTab, currentScreen,
            )
        }

        DisposableEffect(ready, tokenState.value.isNotEmpty()) {
            // Coming back to the foreground re-checks the version gate, which signs an outdated build out.
            val lifecycle = ProcessLifecycleOwner.get().lifecycle
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_START) {
                    // The check runs in the composition's scope, so it is cancelled if AppContent
                    // leaves composition.
                    scope.launch {
                        checkVersionGateAndSignOut(
                            latestAuthToken, appDownloadUrl, versionBlockedMessage, authToken, loggedInUsername, currentUserId, mainTab, currentScreen,
                        )
                    }
                }
            }
            lifecycle.addObserver(observer)
            // Removes the observer on dispose, so a re-keyed effect does not leave an old observer
            // attached.
            LifecycleObserverDisposable(lifecycle, observer)
        }

        // The ids count only while the chat screen is shown. Elsewhere both are null, so the
        // message listener treats no chat as open and notifies for every chat.
        val selectedPeerId = if (route == "chat") selectedChat?.peerUserId else null
        val selectedConversationId = if (route == "chat") selectedChat?.conversationId else null

        // An active call wins over an incoming one. Example: active call 17 with ringing true
        // gives Ringing(isInitiator, 17). Once ringing clears it becomes Connected(17). With only
        // incoming call 22 it is Ringing(false, 22). With neither it is Idle.
        LaunchedEffect(activeCall, incomingCall, ringing) {
            AppState.callController.update(
                when {
                    activeCall != null && ringing -> CallState.Ringing(activeCall!!.isInitiator, activeCall!!.callId)
                    activeCall != null -> CallState.Connected(activeCall!!.callId)
                    incomingCall != null -> CallState.Ringing(false, incomingCall!!.callId)
                    else -> CallState.Idle
                },
            )
        }

        // Keyed on the token value, so each login, logout or token change removes the old call
        // listeners and registers new ones, or none when the token is empty.
        DisposableEffect(token) {
            registerCallListeners(authToken, this@MainActivity, activeCallState, incomingCallState, selectedChatState, callVideoOutgoing, callRinging, context)
        }

        // Re-registered whenever the open chat changes, because callListenerEffect captures the
        // chat ids as values rather than reading them later.
        DisposableEffect(token, myUserId, selectedPeerId, selectedConversationId) {
            callListenerEffect(authToken, currentUserId, selectedConversationId, selectedPeerId, this@MainActivity, selectedChatState, this)
        }

        // Nothing is drawn and no back handler is installed until the session startup routine
        // sets ready.
        if (!ready) {
            Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background))
            return
        }

        // Every back press is consumed and goes where handleBack says: on home the Profile tab
        // first returns to Dialogs, a second press finishes; the PIN lock screen stays.
        BackHandler(true) {
            handleBack(this@MainActivity, currentScreen, mainTab, profileFromDeeplink, profileViewUserId, selectedChatState)
        }

        // Holds the action to run after the permission dialog. requestCallPermissions stores it,
        // and onCallPermissionsResult runs or drops it and then clears it. A second request before
        // the result replaces the first action.
        val pendingPermissionAction = remember { mutableStateOf<(() -> Unit)?>(null) }
        // On any denial the pending action is dropped. On full grant it runs.
        val callPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            onCallPermissionsResult(context, pendingPermissionAction, result)
        }

        Box(Modifier.fillMaxSize()) {
            // Unknown routes fall to the empty else branch and draw nothing under the call
            // overlays.
            when (route) {
                "welcome" -> WelcomeLandingScreen(
                    blockedMessage,
                    downloadUrl,
                    downloadUrl?.let { url -> { onDownloadLink(context, url) } },
                    { goToLogin(currentScreen) },
                    { goToRegister(currentScreen) },
                )
                "login" -> {
                    // The submit lambda receives the screen's own callback. onLoginSubmit passes
                    // it to performLogin, which runs in the activity's lifecycleScope.
                    LoginScreen(
                        blockedMessage,
                        downloadUrl?.let { url -> { onDownloadLink(context, url) } },
                        { login: String, password: String, callback: (String) -> Unit ->
                            onLoginSubmit(this@MainActivity, authToken, loggedInUsername, currentUserId, mainTab, currentScreen, login, password, callback)
                        },
                        { goToRegisterFromLogin(currentScreen) },
                    )
                }
                "register" -> {
                    // The register submit is the same, but it takes a nickname and a two-argument
                    // callback.
                    RegisterScreen(
                        blockedMessage,
                        downloadUrl?.let { url -> { onDownloadLink(context, url) } },
                        { login: String, nickname: String, password: String, callback: (String, Boolean) -> Unit ->
                            onRegisterSubmit(this@MainActivity, currentScreen, login, nickname, password, callback)
                        },
                        { goToLoginAfterRegister(currentScreen) },
                    )
                }
                "pinSettings" -> {
                    // PIN settings always return home, whatever the result.
                    PinSettingsScreen(token) { goToHome(currentScreen) }
                }
                "pinLock" -> {
                    // The first callback gets the mode string that applyModeChange handles. The
                    // second logs out to the login screen.
                    PinLockScreen(
                        token,
                        { mode ->
                            applyModeChange(this@MainActivity, decoyModeState, mainTab, selectedChatState, currentScreen, this@MainActivity, authToken, mode)
                        },
                        { logOutAndShowLogin(authToken, currentScreen) },
                    )
                }
                "decoySettings" -> {
                    // Back from decoy settings leads to premium, which matches handleBack's
                    // decoySettings case.
                    DecoySettingsScreen(token) { openPremium(currentScreen) }
                }
                "home" -> {
                    // The two logout callbacks differ in the snapshot reset routine and the final
                    // route: onLogout ends on welcome, onLogoutFromSettings on login. The premium,
                    // admin QR and web QR buttons do nothing in decoy mode.
                    MainShell(
                        token,
                        userName,
                        stealthOn,
                        { enabled -> onStealthModeChanged(this@MainActivity, decoyModeState, stealthMode, authToken, currentUserId, loggedInUsername, enabled) },
                        themeMode.value,
                        { mode: ThemeMode -> saveThemeMode(this@MainActivity, mode) },
                        tab,
                        { onTabSelected(mainTab, it) },
                        { target -> onChatOpened(selectedChatState, currentScreen, target) },
                        {
                            // Main logout path, ending on the welcome screen.
                            onLogout(this@MainActivity, loggedInUsername, authToken, currentUserId, decoyModeState, mainTab, currentScreen)
                        },
                        {
                            // Settings logout path, ending on the login screen.
                            onLogoutFromSettings(this@MainActivity, loggedInUsername, authToken, currentUserId, decoyModeState, mainTab, currentScreen)
                        },
                        { onPremiumClicked(decoyModeState, currentScreen) },
                        { onAdminQrClicked(decoyModeState, adminQrSession, currentScreen) },
                        { onWebQrClicked(decoyModeState, webQrSession, currentScreen) },
                        decoyMode,
                        { goToPinSettings(currentScreen) },
                    )
                }
                "chat" -> selectedChat?.let { target ->
                    ChatScreen(
                        token,
                        target.conversationId,
                        target.type,
                        myUserId,
                        target.peerUserId,
                        target.title,
                        { goHome(currentScreen) },
                        if (!target.isGroup && !decoyMode) { { openPeerProfile(currentScreen) } } else null,
                        if (!decoyMode) { { userId: Int -> profileUserId = userId; profileStandalone = true; route = "peerProfile" } } else null,
                        if (target.isGroup && !decoyMode) { { openGroupInfo(currentScreen) } } else null,
                        // Calls are for direct chats: a group has no single callee.
                        if (!target.isGroup && !decoyMode) {
                            {
                                // Passes the call launcher and the pending-action state, so a
                                // missing permission defers the invite until the dialog result.
                                startAudioCall(context, activeCallState, incomingCallState, callVideoOutgoing, target, callPermissions, pendingPermissionAction)
                            }
                        } else null,
                        if (!target.isGroup && !decoyMode) {
                            {
                                // Same as the audio button. Both are null for groups and in decoy
                                // mode, so ChatScreen gets no call action there.
                                startVideoCall(context, activeCallState, incomingCallState, callVideoOutgoing, target, callPermissions, pendingPermissionAction)
                            }
                        } else null,
                        decoyMode || target.isDecoy,
                        target.isSecret,
                    )
                }
                "peerProfile" -> {
                    // The chat is read once, so every argument below sees the same target.
                    val target = selectedChat
                    // Example: profileUserId 0 with an open chat whose peer is 5 shows user 5. A
                    // tapped member 9 shows user 9 even with a chat open. With neither, the id is
                    // 0 and nothing is drawn.
                    val userId = profileUserId.takeIf { it > 0 } ?: target?.peerUserId ?: 0
                    if (userId > 0) {
                        // A standalone profile gets conversation id 0 and the generic title, and
                        // its shared media and call actions are null because both need the chat.
                        // The last argument tells the screen whether it belongs to a chat.
                        UserProfileScreen(
                            token,
                            userId,
                            if (profileStandalone || target == null) 0 else target.conversationId,
                            target?.title?.takeUnless { profileStandalone || it.isBlank() } ?: "Пользователь $userId",
                            {
                                handleBackPress(profileFromDeeplink, profileViewUserId, currentScreen)
                            },
                            {
                                // A profile tied to the open chat goes back to it; any other opens
                                // (or creates) the DM with this user.
                                openChatOrEnsureDm(
                                    target, this@MainActivity, profileFromDeeplink, userId, authToken, selectedChatState, profileViewUserId, currentScreen,
                                )
                            },
                            { openSecretChat(this@MainActivity, userId, context, profileFromDeeplink, authToken, selectedChatState, profileViewUserId, currentScreen) },
                            if (!profileStandalone && target != null) { { openSharedMedia(target, mediaTargetState, currentScreen) } } else null,
                            if (!profileStandalone && target != null) {
                                {
                                    startCallFromChat(
                                        context, currentScreen, activeCallState, incomingCallState, callVideoOutgoing, target, callPermissions, pendingPermissionAction,
                                    )
                                }
                            } else null,
                            target != null && !profileStandalone,
                        )
                    }
                }
                "groupInfo" -> selectedChat?.let { target ->
                    GroupInfoScreen(
                        token,
                        target.conversationId,
                        target.title,
                        currentUserId = myUserId,
                        onBackClick = { openChat(currentScreen) },
                        onDeleted = { clearChatAndGoHome(selectedChatState, currentScreen) },
                        onSharedMediaClick = { openSharedMedia(target, mediaTargetState, currentScreen) },
                        onMemberClick = { userId -> profileUserId = userId; profileStandalone = true; route = "peerProfile" },
                    )
                }
                "sharedMedia" -> {
                    // Example: after openSharedMedia from group info, mediaTarget holds the group.
                    // With mediaTarget null, the open chat is used. With both null, nothing is
                    // drawn.
                    val target = mediaTarget ?: selectedChat
                    if (target != null) {
                        SharedMediaScreen(
                            token,
                            target.conversationId,
                            target.peerUserId,
                            target.isGroup,
                            { openMemberScreen(target, currentScreen) },
                        )
                    }
                }
                "premium" -> {
                    // Its back goes home, and the two settings screens it opens lead back to
                    // premium.
                    PremiumHubScreen(
                        token,
                        { returnToHome(currentScreen) },
                        { openDecoySettings(currentScreen) },
                        { openSpecialPins(currentScreen) },
                    )
                }
                "adminQr" -> {
                    // The session is null when the screen is opened from the menu, because
                    // onAdminQrClicked clears it first. A deep link fills it through its own
                    // routine.
                    AdminQrScanScreen(
                        token,
                        adminSession,
                        { goHome(currentScreen) },
                        { clearAdminQrSessionAndGoHome(adminQrSession, currentScreen) },
                    )
                }
                "webQr" -> {
                    // Same as the admin scanner, for the web login session.
                    WebQrScanScreen(
                        token,
                        webSession,
                        { goBackHome(currentScreen) },
                        { clearWebQrSessionAndGoHome(webQrSession, currentScreen) },
                    )
                }
                "specialPins" -> {
                    // Back from special PINs leads to premium, as in handleBack.
                    SpecialPinScreen(token) { openPremium(currentScreen) }
                }
                else -> {
                }
            }

            // Drawn after the route content in the same Box, so the overlay lies above any screen.
            incomingCall?.let { call ->
                IncomingCallOverlay(
                    call,
                    peerLabel(call.callerId),
                    {
                        // Accepting asks for the microphone, and for the camera too on a video call.
                        acceptIncomingCall(call, selectedChatState, activeCallState, incomingCallState, callPermissions, context, pendingPermissionAction)
                    },
                    {
                        rejectIncomingCall(call, incomingCallState)
                    },
                )
            }

            // Drawn last, so the call screen also covers the incoming overlay.
            activeCall?.let { ui ->
                VideoCallScreen(
                    ui,
                    ringing,
                    {
                        // Closing the call also resets the ringing flag, so the next call does not
                        // start as ringing.
                        clearCallState(activeCallState, callRinging)
                    },
                )
            }
        }
    }

    /**
     * Registers a process-wide lifecycle observer, so it reacts to the whole app entering and
     * leaving the foreground, not to this activity alone. ON_START runs the delayed PIN routine
     * and ON_STOP the lock check, each in the composition scope.
     */
    private fun DisposableEffectScope.pinLockLifecycleEffect(
        sessionReady: MutableState<Boolean>,
        latestAuthToken: State<String>,
        scope: CoroutineScope,
        activity: MainActivity,
        decoyMode: MutableState<Boolean>,
        chatTarget: MutableState<ChatTarget?>,
        route: MutableState<String>,
    ): DisposableEffectResult {
        // No observer is registered before the session is ready or without a token. A no-op result
        // is still returned because the effect must yield a result.
        if (!readFlag(sessionReady) || readString(latestAuthToken).isEmpty()) return PinObserverNoOpDisposable()
        val owner = ProcessLifecycleOwner.get()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    scope.launch {
                        PinObserverDelayRoutine(activity, latestAuthToken, decoyMode, chatTarget, route)()
                    }
                }
                Lifecycle.Event.ON_STOP -> {
                    scope.launch {
                        // With "lock on background" the session is locked here, so the next
                        // ON_START shows the PIN screen.
                        PinLockCheckRoutine(activity, latestAuthToken)()
                    }
                }
                else -> {}
            }
        }
        owner.lifecycle.addObserver(observer)
        // The disposable receives the lifecycle and the observer, so it can detach the observer
        // when the effect ends or re-keys.
        return PinObserverDisposable(owner.lifecycle, observer)
    }

    /**
     * Each handler moves to the UI thread with runOnUiThread before it reads or writes the call
     * states. The returned disposable gets the handles of all five listeners.
     */
    private fun DisposableEffectScope.registerCallListeners(
        authToken: MutableState<String>,
        activity: MainActivity,
        activeCall: MutableState<ActiveCallUi?>,
        incomingCall: MutableState<IncomingCall?>,
        chatTarget: MutableState<ChatTarget?>,
        callVideoOutgoing: MutableState<Boolean>,
        callRinging: MutableState<Boolean>,
        context: Context,
    ): DisposableEffectResult {
        // No listeners are added until a token is known.
        if (readText(authToken).isEmpty()) {
            return CallListenersNoOpDisposable()
        }
        val offIncoming = SocketManager.addIncomingCallListener { inc ->
            activity.runOnUiThread {
                // Only one call at a time: an incoming call during an active one is rejected at
                // once. The incoming state is set even in the background, and the app adds a
                // notification only when the process is below STARTED.
                if (readActiveCall(activeCall) == null) {
                    setIncomingCall(incomingCall, inc)
                    val ready = ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                    if (!ready) {
                        // The call id's hashCode is used as the notification id, so repeated
                        // notifications for the same call id share one id.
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
        // The server's ringing event makes this device the initiator. The video flag comes from
        // the last start*Call, and any pending incoming call is cleared.
        val offRinging = SocketManager.addCallRingingListener { callId, calleeId ->
            activity.runOnUiThread {
                setActiveCall(
                    activeCall,
                    ActiveCallUi(
                        callId = callId,
                        peerId = calleeId,
                        peerLabel = peerLabel(chatTarget, calleeId),
                        isInitiator = true,
                        isVideo = readVideoFlag(callVideoOutgoing),
                    ),
                )
                setInCallFlag(callRinging, true)
                setIncomingCall(incomingCall, null)
            }
        }
        // Ringing ends only for the matching active call. If the accepted id is the pending
        // incoming call, that call becomes the active call instead. Example: incoming call 22 is
        // accepted elsewhere, then becomes active call 22 with this side not the initiator.
        val offAccept = SocketManager.addCallAcceptedListener { callId ->
            activity.runOnUiThread {
                if (readActiveCall(activeCall)?.callId == callId) setInCallFlag(callRinging, false)
                val inc = readIncomingCall(incomingCall)
                if (inc != null && inc.callId == callId) {
                    setActiveCall(
                        activeCall,
                        ActiveCallUi(
                            callId = callId,
                            peerId = inc.callerId,
                            peerLabel = peerLabel(chatTarget, inc.callerId),
                            isInitiator = false,
                            isVideo = inc.isVideo,
                        ),
                    )
                    setIncomingCall(incomingCall, null)
                    setInCallFlag(callRinging, false)
                }
            }
        }
        // Clears only the state whose id matches, but resets the ringing flag in every case.
        val offEnd = SocketManager.addCallEndedListener { callId, _ ->
            activity.runOnUiThread {
                if (readActiveCall(activeCall)?.callId == callId) setActiveCall(activeCall, null)
                if (readIncomingCall(incomingCall)?.callId == callId) setIncomingCall(incomingCall, null)
                setInCallFlag(callRinging, false)
            }
        }
        // Any error message clears every piece of call state, through showCallError.
        val offErr = SocketManager.addCallErrorListener { msg ->
            activity.runOnUiThread {
                showCallError(context, msg, activeCall, incomingCall, callRinging)
            }
        }
        // Each add*Listener call returns an id used to remove that listener again.
        // Every listener is removed on dispose, so a re-run of the effect does not stack
        // duplicate handlers.
        return CallListenersDisposable(offIncoming, offRinging, offAccept, offEnd, offErr)
    }

    /**
     * Handlers and state accessors that take each state as a parameter, so they need neither the
     * composition nor an instance.
     */
    companion object {


        /**
         * Shows the message and then clears every piece of call UI state, so no active call,
         * incoming call or ringing flag is left behind after a call error.
         */
        private fun showCallError(
            context: Context,
            msg: String,
            activeCall: MutableState<ActiveCallUi?>,
            incomingCall: MutableState<IncomingCall?>,
            callRinging: MutableState<Boolean>,
        ) {
            // The toast comes first, then the state is cleared, so the message still shows while
            // the call UI closes.
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            setActiveCall(activeCall, null)
            setIncomingCall(incomingCall, null)
            setInCallFlag(callRinging, false)
        }

        /**
         * Returns a disposable built from the listener id, so the effect removes exactly this
         * listener when its keys change.
         */
        private fun callListenerEffect(
            authToken: MutableState<String>,
            currentUserId: MutableIntState,
            activeConversationId: Int?,
            peerId: Int?,
            activity: MainActivity,
            chatTarget: MutableState<ChatTarget?>,
            scope: DisposableEffectScope,
        ): DisposableEffectResult {
            // Without a token and a positive user id there is no listener to add, so disposing
            // does nothing. After logout sets the user id to 0, no listener is added.
            if (readText(authToken).isEmpty() || currentUserIdValue(currentUserId) <= 0) {
                return MessageListenerNoOpDisposable()
            }
            // The chat ids are fixed when this listener is created, but currentUserId is the state
            // itself, so the listener reads the current user id on each message.
            val listener: (MessageDto) -> Unit = { msg ->
                onMessageReceived(
                    activeConversationId,
                    peerId,
                    activity,
                    currentUserId,
                    chatTarget,
                    msg,
                )
            }
            val listenerId = SocketManager.addMessageListener(listener)
            return MessageListenerDisposable(listenerId)
        }

        /**
         * Decides whether a socket message deserves a notification: own messages, messages of the
         * open chat and direct messages to someone else are dropped. Everything else is notified
         * on the UI thread.
         */
        private fun onMessageReceived(
            activeConversationId: Int?,
            peerId: Int?,
            activity: MainActivity,
            currentUserId: MutableIntState,
            chatTarget: MutableState<ChatTarget?>,
            msg: MessageDto,
        ) {
            // Messages sent by this user never notify.
            if (msg.sender_id == currentUserIdValue(currentUserId)) return
            val myId = currentUserIdValue(currentUserId)
            // Messages of the chat that is open right now are not notified
            val isSameChat = when {
                // Example: with open conversation 40, a message with conversation 40 counts as the
                // same chat, and one with 41 does not. A conversation id of 0 or below skips this
                // branch.
                msg.conversation_id != null &&
                    (msg.conversation_id ?: 0) > 0 &&
                    activeConversationId != null -> msg.conversation_id == activeConversationId
                // A direct message without a conversation id matches the open DM when either its
                // sender or its receiver is the open peer.
                peerId != null && peerId > 0 && msg.conversation_id == null -> {
                    msg.sender_id == peerId || msg.receiver_id == peerId
                }
                else -> false
            }
            if (isSameChat) return
            // A direct message not addressed to this user is dropped. Messages with a conversation
            // id are not checked here.
            if (msg.conversation_id == null && msg.receiver_id != myId) return
            // The notification is built on the UI thread, where the activity's lifecycleScope is
            // started.
            activity.runOnUiThread { notifyIncomingMessage(activity, msg, chatTarget) }
        }

        private fun notifyIncomingMessage(
            activity: MainActivity,
            dto: MessageDto,
            chatTarget: MutableState<ChatTarget?>,
        ) {
            // The sender's nickname wins. Without it, the label comes from the open chat or is
            // generic with the id.
            val peerName = dto.sender_nickname ?: peerLabel(chatTarget, dto.sender_id)
            // Group or direct decryption is chosen from the payload's shape, not from any chat
            // type.
            val isGroup = E2eeCrypto.isE2eeGroupPayload(dto.text)
            // The preview is decrypted for its chat, fetching the sender's key when needed.
            activity.lifecycleScope.launch {
                val decrypted = MessagePreview.decrypt(dto.text, SessionTokenHolder.authorization, dto.sender_id, dto.conversation_id, isGroup)
                // If decryption returns null, notificationPreview builds the text instead. The
                // notification id is the conversation id, or the sender id for a bare DM, plus
                // 100000. Example: conversation 42 gives 100042, and a DM from sender 7 without a
                // conversation gives 100007.
                MessageNotificationHelper.notifyNewMessage(
                    activity,
                    peerName,
                    decrypted?.let { MessagePreview.labelForDecrypted(it) } ?: notificationPreview(dto.text, dto.sender_id, dto.conversation_id, isGroup),
                    (dto.conversation_id ?: dto.sender_id) + 100_000,
                    dto.sender_id,
                )
            }
        }

        /**
         * The back handler's routing. Example: on home with the Profile tab, back selects Dialogs,
         * and a second press finishes the activity. From a chat, back goes home and also selects
         * Dialogs. Routes not listed, such as pinLock, are left unchanged, so back does nothing
         * there.
         */
        private fun handleBack(
            activity: MainActivity,
            screen: MutableState<String>,
            currentTab: MutableState<MainTab>,
            profileFromDeeplink: MutableState<Boolean>,
            profileViewUserId: MutableIntState,
            currentChat: MutableState<ChatTarget?>,
        ) {
            when (screenValue(screen)) {
                "login" -> setScreen(screen, "welcome")
                "register" -> setScreen(screen, "login")
                "welcome" -> activity.finish()
                "home" -> if (currentTabValue(currentTab) == MainTab.Profile) {
                    setCurrentTab(currentTab, MainTab.Dialogs)
                } else {
                    activity.finish()
                }
                "chat" -> {
                    // The tab is reset along with the route, so leaving a chat always lands on the
                    // dialog list.
                    setScreen(screen, "home")
                    setCurrentTab(currentTab, MainTab.Dialogs)
                }
                "premium" -> setScreen(screen, "home")
                "pinSettings", "adminQr", "webQr" -> setScreen(screen, "home")
                "decoySettings" -> setScreen(screen, "premium")
                "specialPins" -> setScreen(screen, "premium")
                "peerProfile", "groupInfo" -> {
                    // When the profile was opened on its own (a deep link or a tapped user), back
                    // goes home and clears the profile id instead of going to the chat. The mark is consumed so the next
                    // back behaves normally.
                    if (readFlagValue(profileFromDeeplink)) {
                        setProfileFromDeeplink(profileFromDeeplink, false)
                        setProfileViewUserId(profileViewUserId, 0)
                        setScreen(screen, "home")
                    } else {
                        setScreen(screen, "chat")
                    }
                }
                "sharedMedia" -> {
                    // The choice uses the selected chat, not the media target that the sharedMedia
                    // route itself prefers.
                    val chat = currentChatTargetValue(currentChat)
                    setScreen(screen, if (chat?.isGroup == true) "groupInfo" else "peerProfile")
                }
            }
        }

        private fun pendingPermissionAction(
            pendingAction: MutableState<(() -> Unit)?>,
        ): (() -> Unit)? = pendingAction.value

        /**
         * Example: {RECORD_AUDIO=true, CAMERA=false} shows the toast and drops the action. A map
         * of only true values runs it. An empty map also passes all and runs it.
         */
        private fun onCallPermissionsResult(
            context: Context,
            pendingAction: MutableState<(() -> Unit)?>,
            grants: Map<String, Boolean>,
        ) {
            val allGranted = grants.values.all { it }
            if (!allGranted) {
                Toast.makeText(context, "Нужны разрешения для звонка", Toast.LENGTH_SHORT).show()
                setPendingPermissionAction(pendingAction, null)
                return
            }
            // The action runs before it is cleared, and the clear happens on both paths.
            pendingPermissionAction(pendingAction)?.invoke()
            setPendingPermissionAction(pendingAction, null)
        }

        /**
         * Asks only for what is missing. Example: a video call with the microphone granted but not
         * the camera launches the dialog for CAMERA alone. With both granted, onGranted runs at
         * once and no dialog appears.
         */
        private fun requestCallPermissions(
            permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
            context: Context,
            pendingAction: MutableState<(() -> Unit)?>,
            video: Boolean,
            onGranted: () -> Unit,
        ) {
            val required = mutableListOf(Manifest.permission.RECORD_AUDIO)
            if (video) required.add(Manifest.permission.CAMERA)
            val missing = required.filter {
                ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
            }
            if (missing.isEmpty()) {
                onGranted()
                return
            }
            // Stored before the launch, so the result callback can find it.
            setPendingPermissionAction(pendingAction, onGranted)
            permissionLauncher.launch(missing.toTypedArray())
        }

        private fun onDownloadLink(context: Context, url: String) {
                openAppDownloadPage(context, url)
            }

        private fun goToLogin(screen: MutableState<String>) {
                setScreen(screen, "login")
            }

        private fun goToRegister(screen: MutableState<String>) {
                setScreen(screen, "register")
            }

        /**
         * Runs the login in the activity's lifecycleScope, so it is cancelled if the activity is
         * destroyed. The screen's callback is passed on for performLogin to report through.
         */
        private fun onLoginSubmit(
            activity: MainActivity,
            authToken: MutableState<String>,
            loggedInUsername: MutableState<String>,
            currentUserId: MutableIntState,
            currentTab: MutableState<MainTab>,
            screen: MutableState<String>,
            username: String,
            password: String,
            callback: (String) -> Unit,
        ) {
                activity.lifecycleScope.launch {
                    performLogin(callback, username, password, activity, authToken, loggedInUsername, currentUserId, activity, currentTab, screen)
                }
            }

        private fun goToRegisterFromLogin(screen: MutableState<String>) {
                setScreen(screen, "register")
            }

        /**
         * The register request also runs in lifecycleScope. Of the states, it gets only the route.
         */
        private fun onRegisterSubmit(
            activity: MainActivity,
            screen: MutableState<String>,
            login: String,
            nickname: String,
            password: String,
            callback: (String, Boolean) -> Unit,
        ) {
                activity.lifecycleScope.launch {
                    performRegister(callback, login, nickname, password, screen)
                }
            }

        private fun goToLoginAfterRegister(screen: MutableState<String>) {
                setScreen(screen, "login")
            }

        private fun onStealthModeChanged(
            context: MainActivity,
            decoyMode: MutableState<Boolean>,
            stealthMode: MutableState<Boolean>,
            authToken: MutableState<String>,
            currentUserId: MutableIntState,
            loggedInUsername: MutableState<String>,
            value: Boolean,
        ) {
                // Changes are ignored in decoy mode. The switch updates right away, and saving
                // happens on IO.
                if (readFlagValue(decoyMode)) return
                setStealthMode(stealthMode, value)
                context.lifecycleScope.launch(Dispatchers.IO) {
                    // Saving also gets the token, user id and name states along with the new
                    // value.
                    context.applyStealthMode(value, authToken, currentUserId, loggedInUsername)
                }
            }

        /**
         * Forwards to the top-level saveThemeMode, which is written fully qualified because this
         * companion method has the same name. The write runs on IO.
         */
        private fun saveThemeMode(
            activity: MainActivity,
            mode: ThemeMode,
        ) {
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    com.example.rlgram.saveThemeMode(activity, mode)
                }
            }

        private fun onTabSelected(currentTab: MutableState<MainTab>, tab: MainTab) {
                setCurrentTab(currentTab, tab)
            }

        private fun onChatOpened(
            currentChat: MutableState<ChatTarget?>,
            screen: MutableState<String>,
            chat: ChatTarget,
        ) { setChatTarget(currentChat, chat)
                setScreen(screen, "chat")
            }

        /**
         * The saved snapshot is reset on IO while the in-memory state is cleared at once, so the
         * UI reaches welcome without waiting for storage.
         */
        private fun onLogout(
            context: MainActivity,
            loggedInUsername: MutableState<String>,
            authToken: MutableState<String>,
            currentUserId: MutableIntState,
            decoyMode: MutableState<Boolean>,
            currentTab: MutableState<MainTab>,
            screen: MutableState<String>,
        ) {
                context.lifecycleScope.launch(Dispatchers.IO) {
                    resetSessionSnapshot(context)
                }
                // Polling, the session token and the socket are shut down before the UI returns to
                // the welcome screen.
                DialogPollScheduler.cancel(context)
                SessionTokenHolder.clear()
                SocketManager.disconnect()
                setLoggedInUsername(loggedInUsername, "")
                setAuthToken(authToken, "")
                // User id 0 makes callListenerEffect register nothing, and the empty token leaves
                // registerCallListeners with a no-op.
                setCurrentUserId(currentUserId, 0)
                setDecoyMode(decoyMode, false)
                setCurrentTab(currentTab, MainTab.Dialogs)
                setScreen(screen, "welcome")
            }

        /**
         * Same steps as onLogout, but it uses resetSessionSnapshotSecond and ends on the login
         * screen.
         */
        private fun onLogoutFromSettings(
            context: MainActivity,
            loggedInUsername: MutableState<String>,
            authToken: MutableState<String>,
            currentUserId: MutableIntState,
            decoyMode: MutableState<Boolean>,
            currentTab: MutableState<MainTab>,
            screen: MutableState<String>,
        ) {
                context.lifecycleScope.launch(Dispatchers.IO) {
                    resetSessionSnapshotSecond(context)
                }
                DialogPollScheduler.cancel(context)
                SessionTokenHolder.clear()
                SocketManager.disconnect()
                setLoggedInUsername(loggedInUsername, "")
                setAuthToken(authToken, "")
                setCurrentUserId(currentUserId, 0)
                setDecoyMode(decoyMode, false)
                setCurrentTab(currentTab, MainTab.Dialogs)
                setScreen(screen, "login")
            }

        /**
         * Premium cannot be opened from decoy mode. The press is ignored there.
         */
        private fun onPremiumClicked(decoyMode: MutableState<Boolean>, screen: MutableState<String>) {
                if (!readFlagValue(decoyMode)) setScreen(screen, "premium")
            }

        /**
         * Clears any earlier session so a menu opening starts without one, then opens the scanner.
         * It is ignored in decoy mode.
         */
        private fun onAdminQrClicked(
            decoyMode: MutableState<Boolean>,
            adminQrSession: MutableState<String?>,
            screen: MutableState<String>,
        ) {
                if (readFlagValue(decoyMode)) return
                setAdminQrSession(adminQrSession, null)
                setScreen(screen, "adminQr")
            }

        /**
         * Same as the admin scanner, for the web session.
         */
        private fun onWebQrClicked(
            decoyMode: MutableState<Boolean>,
            webQrSession: MutableState<String?>,
            screen: MutableState<String>,
        ) {
                if (readFlagValue(decoyMode)) return
                setWebQrSession(webQrSession, null)
                setScreen(screen, "webQr")
            }

        private fun goToPinSettings(screen: MutableState<String>) {
            setScreen(screen, "pinSettings")
        }

        private fun goToHome(screen: MutableState<String>) {
            setScreen(screen, "home")
        }

        /** Locks the session when a PIN is set and the inactivity rule says so or it was never unlocked. */
    internal suspend fun maybeRequirePinLock(
        activity: MainActivity,
        latestAuthToken: State<String>,
        decoyMode: MutableState<Boolean>,
        chatTarget: MutableState<ChatTarget?>,
        route: MutableState<String>,
    ) {
        // Without a token there is no session to lock, and without a PIN there is nothing to
        // unlock with.
        if (readString(latestAuthToken).isEmpty()) return
        if (!PinManager.isEnabled(activity)) return
        // The session is locked either when the inactivity rule says so or when it was never
        // unlocked. Either case leaves decoy mode, clears the open chat and sends the user to the
        // PIN screen.
        if (PinManager.shouldLockAfterInactivity(activity) || !PinManager.isUnlocked(activity)) {
            // The lock is recorded before the states change, so the PIN screen shown next finds
            // the session locked.
            PinManager.lockSession(activity)
            setDecoyMode(decoyMode, false)
            setChatTarget(chatTarget, null)
            setRoute(route, "pinLock")
        }
    }

        // Checks whether this app version may run; when blocked, optionally drops the session.
        internal suspend fun refreshVersionGate(
            appDownloadUrl: MutableState<String?>,
            hostActivity: MainActivity,
            authTokenState: MutableState<String>,
            loggedInUsernameState: MutableState<String>,
            currentUserIdState: MutableIntState,
            versionBlockedMessageState: MutableState<String?>,
            clearSessionOnBlock: Boolean = false,
        ): VersionCheck {
            // These delegated locals write straight through to the passed states, so the
            // assignments below update the caller's state.
            var versionDownloadUrl by appDownloadUrl
            var versionBlockedMessage by versionBlockedMessageState
            var authToken by authTokenState
            var loggedInUsername by loggedInUsernameState
            var currentUserId by currentUserIdState
                    // The download URL is copied whether or not this build is blocked.
                    val check = evaluateAndroidVersionGate()
                    versionDownloadUrl = check.downloadUrl
                    // The gate result receives two lambdas: one that, when clearSessionOnBlock is
                    // set, wipes the saved and in-memory login, and one that clears the message.
                    // Its return value becomes the blocked message.
                    versionBlockedMessage = applyVersionGateResult(
                        check,
                        {
                            if (clearSessionOnBlock) {
                                // The saved session is cleared on IO first. Polling, the socket
                                // and the token holder stop next, and only then are the Compose
                                // states emptied.
                                withContext(Dispatchers.IO) {
                                    clearSavedSession(hostActivity)
                                }
                                DialogPollScheduler.cancel(hostActivity)
                                SocketManager.disconnect()
                                SessionTokenHolder.clear()
                                authToken = ""
                                loggedInUsername = ""
                                currentUserId = 0
                            }
                        },
                        {
                            versionBlockedMessage = null
                        },
                    )
                    // The caller gets the full check as well as the updated states.
                    return check
        }

        // The state readers and writers the handlers above and the session routines use.
    private fun setScreen(state: MutableState<String>, s: String) { state.value = s }

    private fun setTab(state: MutableState<MainTab>, tab: MainTab) { state.value = tab }

    private fun setChatTarget(state: MutableState<ChatTarget?>, target: ChatTarget?) { state.value = target }

    private fun setIncomingCall(state: MutableState<IncomingCall?>, call: IncomingCall?) { state.value = call }

    private fun setActiveCall(state: MutableState<ActiveCallUi?>, ui: ActiveCallUi?) { state.value = ui }

    private fun setSelectedIndex(state: MutableIntState, i: Int) { state.intValue = i }

    private fun setOpenedChat(state: MutableState<ChatTarget?>, target: ChatTarget?) { state.value = target }

        /**
         * These internal accessors are used by the session routines outside this class. The
         * private ones serve this class alone.
         */
        internal fun isSessionReady(state: MutableState<Boolean>): Boolean = state.value

        internal fun setSessionReady(state: MutableState<Boolean>, ready: Boolean) { state.value = ready }

        internal fun authToken(state: MutableState<String>): String = state.value

        internal fun readAuthToken(state: MutableState<String>): String = state.value

        internal fun readLatestAuthToken(state: State<String>): String = state.value

        internal fun setAuthToken(state: MutableState<String>, token: String) { state.value = token }

        internal fun setLoggedInUsername(state: MutableState<String>, name: String) { state.value = name }

        internal fun setCurrentUserId(state: MutableIntState, id: Int) { state.intValue = id }

        internal fun readStealthMode(state: MutableState<Boolean>): Boolean = state.value

        internal fun setStealthMode(state: MutableState<Boolean>, on: Boolean) { state.value = on }

        internal fun setCurrentScreen(state: MutableState<String>, screen: String) { state.value = screen }

        internal fun setMainTab(state: MutableState<MainTab>, tab: MainTab) { state.value = tab }

        internal fun setSelectedChat(state: MutableState<ChatTarget?>, target: ChatTarget?) { state.value = target }

        internal fun pendingOpenSenderId(state: MutableIntState): Int = state.intValue

        internal fun setPendingOpenSenderId(state: MutableIntState, id: Int) { state.intValue = id }

        internal fun pendingProfileDeeplink(state: State<Int>): Int = state.value

        internal fun setProfileViewUserId(state: MutableIntState, id: Int) { state.intValue = id }

        internal fun setProfileFromDeeplink(state: MutableState<Boolean>, on: Boolean) { state.value = on }

        internal fun pendingAdminSession(state: State<String?>): String? = state.value

        internal fun setAdminQrSession(state: MutableState<String?>, session: String?) { state.value = session }

        internal fun pendingWebSession(state: State<String?>): String? = state.value

        internal fun setWebQrSession(state: MutableState<String?>, session: String?) { state.value = session }

        internal fun networkState(state: State<NetworkUiState>): NetworkUiState = state.value

        /**
         * Forwards to the MutableState extension at the end of the file, which uses the open
         * chat's title only when it is not blank.
         */
        internal fun peerLabel(state: MutableState<ChatTarget?>, id: Int): String = state.peerLabel(id)

        private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

        private fun readText(state: MutableState<String>): String = state.value

        private fun readString(state: State<String>): String = state.value

        private fun setRoute(state: MutableState<String>, route: String) { state.value = route }

        private fun readIncomingCall(state: MutableState<IncomingCall?>): IncomingCall? = state.value

        private fun readActiveCall(state: MutableState<ActiveCallUi?>): ActiveCallUi? = state.value

        private fun setInCallFlag(state: MutableState<Boolean>, on: Boolean) { state.value = on }

        private fun readVideoFlag(state: MutableState<Boolean>): Boolean = state.value

        private fun setVideoCall(state: MutableState<Boolean>, on: Boolean) { state.value = on }

        private fun currentUserIdValue(state: MutableIntState): Int = state.intValue

        private fun screenValue(state: MutableState<String>): String = state.value

        private fun currentTabValue(state: MutableState<MainTab>): MainTab = state.value

        private fun setCurrentTab(state: MutableState<MainTab>, tab: MainTab) { state.value = tab }

        private fun currentChatTargetValue(state: MutableState<ChatTarget?>): ChatTarget? = state.value

        private fun setPendingPermissionAction(state: MutableState<(() -> Unit)?>, action: (() -> Unit)?) { state.value = action }

        private fun setDecoyMode(state: MutableState<Boolean>, on: Boolean) { state.value = on }

        private fun setFlagValue(state: MutableState<Boolean>, on: Boolean) { state.value = on }

        private fun readFlagValue(state: MutableState<Boolean>): Boolean = state.value

    }
}

/**
 * The app's root: the route table of [MainActivity.AppContent] with the deep links the activity
 * buffers. A call can be left for the mini view when [canLeaveMiniCall].
 */
@Composable
fun AppRoot(
    activity: MainActivity,
    deeplinkProfileId: StateFlow<Int>,
    clearDeeplinkProfile: () -> Unit,
    deeplinkAdminSession: StateFlow<String?>,
    clearDeeplinkAdminSession: () -> Unit,
    deeplinkWebSession: StateFlow<String?>,
    clearDeeplinkWebSession: () -> Unit,
    canLeaveMiniCall: Boolean,
) {
    // Collects the theme flow itself and passes the State rather than its value, so AppContent
    // reads the current mode whenever MainShell is built.
    val themeMode = AppPreferences.themeModeFlow(activity).collectAsState(initial = ThemeMode.SYSTEM)
    activity.AppContent(themeMode, deeplinkProfileId, deeplinkAdminSession, deeplinkWebSession)
}

// Title of the open chat when it belongs to this user, otherwise a generic label.
internal fun MutableState<ChatTarget?>.peerLabel(userId: Int): String {
    // A state's value cannot be smart-cast, so it is copied to a local before the
    // null check.
    val target = value
    // Example: an open DM with peer 5 and a non-blank title gives that title for user 5. User 6,
    // or a blank title, gives the fixed label followed by the id.
    if (target != null && target.peerUserId == userId && target.title.isNotBlank()) {
        return target.title
    }
    return "\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c $userId"
}

