package com.example.rlgram

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import com.example.rlgram.call.ActiveCallUi
import com.example.rlgram.call.IncomingCall
import com.example.rlgram.call.IncomingCallOverlay
import com.example.rlgram.call.VideoCallScreen
import com.example.rlgram.data.ThemeMode
import com.example.rlgram.network.NetworkConnectivity
import com.example.rlgram.security.PinLockScreen
import com.example.rlgram.security.PinSettingsScreen
import com.example.rlgram.ui.AdminQrScanScreen
import com.example.rlgram.ui.DecoySettingsScreen
import com.example.rlgram.ui.PremiumHubScreen
import com.example.rlgram.ui.SpecialPinScreen
import com.example.rlgram.ui.WebQrScanScreen
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MainActivity : ComponentActivity() {
    /**
     * Read-only views of the deep-link flows; a handler below clears a request by writing null to
     * the backing mutable flow.
     */
    private val deeplinkProfileUserId: StateFlow<Int?> = _deeplinkProfileUserId.asStateFlow()
    private val deeplinkAdminSession: StateFlow<String?> = _deeplinkAdminSession.asStateFlow()
    private val deeplinkWebSession: StateFlow<String?> = _deeplinkWebSession.asStateFlow()

    @Composable
    private fun AppContent(themeMode: State<ThemeMode>) {
        var ready by remember { mutableStateOf(false) }
        var route by remember { mutableStateOf("welcome") }
        var token by remember { mutableStateOf("") }
        var userName by remember { mutableStateOf("") }
        var myUserId by remember { mutableIntStateOf(0) }
        var shellOption by remember { mutableStateOf(false) }
        var decoyMode by remember { mutableStateOf(false) }
        var tab by remember { mutableStateOf(MainTab.Dialogs) }
        var selectedChat by remember { mutableStateOf<ChatTarget?>(null) }
        var infoText by remember { mutableStateOf<String?>(null) }
        var linkUrl by remember { mutableStateOf<String?>(null) }
        var incomingCall by remember { mutableStateOf<IncomingCall?>(null) }
        var activeCall by remember { mutableStateOf<ActiveCallUi?>(null) }
        var callFromIncoming by remember { mutableStateOf(false) }
        var withVideo by remember { mutableStateOf(true) }
        // Sender id comes from the launching intent's "open_sender_id" extra, 0 when absent.
        // remember keeps this first value, so a later intent does not change it.
        var openSenderId by remember { mutableIntStateOf(intent?.getIntExtra("open_sender_id", 0) ?: 0) }
        var profileUserId by remember { mutableIntStateOf(0) }
        var profileStandalone by remember { mutableStateOf(false) }
        var mediaTarget by remember { mutableStateOf<ChatTarget?>(null) }
        var adminSession by remember { mutableStateOf<String?>(null) }
        var webSession by remember { mutableStateOf<String?>(null) }
        val deeplinkProfile by deeplinkProfileUserId.collectAsState()
        val deeplinkAdmin by deeplinkAdminSession.collectAsState()
        val deeplinkWeb by deeplinkWebSession.collectAsState()
        val context = LocalContext.current

        // Display name for a caller; falls back to the open chat's title when it is the same user.
        fun peerLabel(userId: Int): String =
            selectedChat?.takeIf { it.peerUserId == userId }?.title ?: "Пользователь $userId"

        val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

        LaunchedEffect(token) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33. The check reruns on
            // every token change but asks only while logged in and not yet granted. The result is
            // ignored.
            if (token.isNotEmpty() && Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        LaunchedEffect(ready, token, openSenderId) { }

        // A profile deep link stays pending until the UI is ready and a token exists. Ids of 0 or
        // below are ignored.
        LaunchedEffect(ready, token, deeplinkProfile) {
            val userId = deeplinkProfile
            if (ready && token.isNotEmpty() && userId != null && userId > 0) {
                profileUserId = userId
                profileStandalone = true
                route = "peerProfile"
                // Resetting the flow to null consumes the request, so the same id does not reopen
                // the profile when the effect restarts. A repeat link with the same id still fires
                // because the value passed through null.
                _deeplinkProfileUserId.value = null
            }
        }

        LaunchedEffect(ready, token, deeplinkAdmin) {
            val session = deeplinkAdmin
            // A null or empty session is ignored. A valid one stays pending until login, like the
            // profile link.
            if (ready && token.isNotEmpty() && !session.isNullOrEmpty()) {
                adminSession = session
                route = "adminQr"
                _deeplinkAdminSession.value = null
            }
        }

        LaunchedEffect(ready, token, deeplinkWeb) {
            val session = deeplinkWeb
            if (ready && token.isNotEmpty() && !session.isNullOrEmpty()) {
                webSession = session
                route = "webQr"
                _deeplinkWebSession.value = null
            }
        }

        val network by NetworkConnectivity.state.collectAsState()
        LaunchedEffect(network, token, ready) { }

        LaunchedEffect(Unit) {
            ready = true
        }

        val scope = rememberCoroutineScope()
        // Keys below use token.isNotEmpty(), so those effects restart only on login or logout, not
        // on every token value change.
        val tokenState = rememberUpdatedState(token)
        val routeState = rememberUpdatedState(route)

        DisposableEffect(ready, tokenState.value.isNotEmpty()) {
            onDispose { }
        }

        LaunchedEffect(ready, tokenState.value.isNotEmpty(), routeState.value) { }

        LaunchedEffect(route, tokenState.value.isNotEmpty()) { }

        LaunchedEffect(ready) { }

        LaunchedEffect(route) { }

        LaunchedEffect(Unit) { }

        LaunchedEffect(Unit) { }

        DisposableEffect(ready, tokenState.value.isNotEmpty()) {
            onDispose { }
        }

        // Peer and conversation ids are non-null only while the chat route is showing. Any other
        // route yields null for both.
        val selectedPeerId = if (route == "chat") selectedChat?.peerUserId else null
        val selectedConversationId = if (route == "chat") selectedChat?.conversationId else null

        DisposableEffect(token) {
            onDispose { }
        }

        DisposableEffect(token, myUserId, selectedPeerId, selectedConversationId) {
            onDispose { }
        }

        // Nothing is drawn and no back handler is installed until the first LaunchedEffect(Unit)
        // sets ready.
        if (!ready) {
            Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background))
            return
        }

        // Every back press is consumed. On home, a non-Dialogs tab first returns to Dialogs. A
        // second press sends the task to the background instead of finishing the activity.
        BackHandler(true) {
            when (route) {
                "home" -> if (tab != MainTab.Dialogs) tab = MainTab.Dialogs else moveTaskToBack(true)
                "peerProfile" -> {
                    // A standalone profile, or one with no open chat, returns home. Clearing
                    // profileUserId lets a later profile fall back to the chat peer.
                    route = if (profileStandalone || selectedChat == null) "home" else "chat"
                    profileStandalone = false
                    profileUserId = 0
                }
                else -> route = "home"
            }
        }

        var pendingCallTarget by remember { mutableStateOf<ChatTarget?>(null) }
        // On any denial the pending target is dropped. On full grant it is kept.
        val callPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            if (!result.values.all { it }) pendingCallTarget = null
        }

        Box(Modifier.fillMaxSize()) {
            when (route) {
                "welcome" -> WelcomeLandingScreen(
                    infoText,
                    linkUrl,
                    linkUrl?.let { url -> { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } },
                    { route = "login" },
                    { route = "register" },
                )
                "login" -> {
                    LoginScreen(
                        infoText,
                        linkUrl?.let { url -> { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } },
                        { _: String, _: String, _: (String?) -> Unit -> },
                        { route = "register" },
                    )
                }
                "register" -> {
                    RegisterScreen(
                        infoText,
                        linkUrl?.let { url -> { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } },
                        { _: String, _: String, _: String, _: (Boolean, String?) -> Unit -> },
                        { route = "login" },
                    )
                }
                "pinSettings" -> {
                    PinSettingsScreen { route = "home" }
                }
                "pinLock" -> {
                    PinLockScreen(
                        token,
                        { _ ->
                            decoyMode = false
                            selectedChat = null
                            tab = MainTab.Dialogs
                            route = "home"
                        },
                        { token = ""; route = "login" },
                    )
                }
                "decoySettings" -> {
                    DecoySettingsScreen(token) { route = "premium" }
                }
                "home" -> {
                    MainShell(
                        token,
                        userName,
                        shellOption,
                        { enabled -> shellOption = enabled },
                        themeMode.value,
                        { _: ThemeMode -> },
                        tab,
                        { tab = it },
                        { target -> selectedChat = target; route = "chat" },
                        {
                            // Logout clears every session field before returning to the welcome
                            // screen.
                            token = ""
                            userName = ""
                            myUserId = 0
                            decoyMode = false
                            tab = MainTab.Dialogs
                            route = "welcome"
                        },
                        {
                            // Locking leaves decoy mode before showing the PIN screen.
                            decoyMode = false
                            tab = MainTab.Dialogs
                            route = "pinLock"
                        },
                        { if (!decoyMode) route = "premium" },
                        { if (!decoyMode) { adminSession = null; route = "adminQr" } },
                        { if (!decoyMode) { webSession = null; route = "webQr" } },
                        decoyMode,
                        { route = "pinSettings" },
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
                        { route = "home" },
                        if (!target.isGroup && !decoyMode) { { route = "peerProfile" } } else null,
                        if (!decoyMode) { { userId: Int -> profileUserId = userId; profileStandalone = true; route = "peerProfile" } } else null,
                        if (target.isGroup && !decoyMode) { { route = "groupInfo" } } else null,
                        if (!decoyMode) {
                            {
                                // Target and video flag are set before the launch, so they are in
                                // place when the permission result arrives. An audio call asks for
                                // the microphone only.
                                pendingCallTarget = target
                                withVideo = false
                                callPermissions.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
                            }
                        } else null,
                        if (!decoyMode) {
                            {
                                pendingCallTarget = target
                                withVideo = true
                                // A video call asks for the camera as well.
                                callPermissions.launch(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA))
                            }
                        } else null,
                        decoyMode || target.isDecoy,
                        target.isSecret,
                    )
                }
                "peerProfile" -> {
                    val target = selectedChat
                    // An explicit profile id wins, then the open chat's peer. Example:
                    // profileUserId 0 and chat peer 42 show user 42. With neither, nothing is
                    // drawn.
                    val userId = profileUserId.takeIf { it > 0 } ?: target?.peerUserId ?: 0
                    if (userId > 0) {
                        UserProfileScreen(
                            token,
                            userId,
                            if (profileStandalone || target == null) 0 else target.conversationId,
                            target?.title?.takeUnless { profileStandalone || it.isBlank() } ?: "Пользователь $userId",
                            {
                                // Back returns to the chat only when the profile was opened from
                                // it.
                                route = if (profileStandalone) "home" else "chat"
                                profileStandalone = false
                                profileUserId = 0
                            },
                            {
                                // Opening the chat from the profile only works when the profile is
                                // tied to an open chat.
                                if (!profileStandalone && target != null) {
                                    profileUserId = 0
                                    route = "chat"
                                }
                            },
                            { },
                            if (!profileStandalone && target != null) { { mediaTarget = target; route = "sharedMedia" } } else null,
                            if (!profileStandalone && target != null) {
                                {
                                    pendingCallTarget = target
                                    withVideo = false
                                    callPermissions.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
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
                        myUserId,
                        { route = "chat" },
                        { selectedChat = null; route = "home" },
                        { mediaTarget = target; route = "sharedMedia" },
                    )
                }
                "sharedMedia" -> {
                    // An explicitly set media target wins over the open chat. Back returns to
                    // group info for groups and to the peer profile otherwise.
                    val target = mediaTarget ?: selectedChat
                    if (target != null) {
                        SharedMediaScreen(
                            token,
                            target.conversationId,
                            target.peerUserId,
                            target.isGroup,
                            { route = if (target.isGroup) "groupInfo" else "peerProfile" },
                        )
                    }
                }
                "premium" -> {
                    PremiumHubScreen(
                        token,
                        { route = "home" },
                        { route = "specialPins" },
                        { route = "decoySettings" },
                    )
                }
                "adminQr" -> {
                    AdminQrScanScreen(
                        token,
                        adminSession,
                        { route = "premium" },
                        { adminSession = null; route = "premium" },
                    )
                }
                "webQr" -> {
                    WebQrScanScreen(
                        token,
                        webSession,
                        { route = "home" },
                        { webSession = null; route = "home" },
                    )
                }
                "specialPins" -> {
                    SpecialPinScreen(token) { route = "premium" }
                }
                else -> {
                }
            }

            incomingCall?.let { call ->
                IncomingCallOverlay(
                    call,
                    peerLabel(call.callerId),
                    {
                        // The overlay is dismissed before permissions are requested. Accepting
                        // always asks for both microphone and camera.
                        incomingCall = null
                        callPermissions.launch(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA))
                    },
                    {
                        incomingCall = null
                    },
                )
            }

            activeCall?.let { ui ->
                VideoCallScreen(
                    ui,
                    callFromIncoming,
                    {
                        // Closing the call also resets callFromIncoming, so the next outgoing call
                        // is not marked as incoming.
                        activeCall = null
                        callFromIncoming = false
                    },
                )
            }
        }
    }

}
