package com.example.rlgram

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.example.rlgram.call.ActiveCallUi
import com.example.rlgram.call.IncomingCall
import com.example.rlgram.network.SessionTokenHolder
import com.example.rlgram.network.SocketManager
import com.example.rlgram.work.DialogPollScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val hostActivity = this
        setContent {
            MaterialTheme {
                // remember keeps these across recompositions only; they reset to the initial
                // values when the activity is recreated.
                var messengerDark by remember { mutableStateOf(true) }
                var authRedmineUrl by remember { mutableStateOf("") }
                var authToken by remember { mutableStateOf("") }
                var loggedInUsername by remember { mutableStateOf("") }
                var currentUserId by remember { mutableIntStateOf(0) }
                var registerOpen by remember { mutableStateOf(false) }
                var activityApiOffline by remember { mutableStateOf(false) }
                var tab by remember { mutableStateOf(MainTab.DIALOGS) }
                var chatTarget by remember { mutableStateOf<ChatTarget?>(null) }
                var versionBlockedMessage by remember { mutableStateOf<String?>(null) }
                var versionDownloadUrl by remember { mutableStateOf("") }
                var incomingCall by remember { mutableStateOf<IncomingCall?>(null) }
                var activeCallUi by remember { mutableStateOf<ActiveCallUi?>(null) }
                var privateMicMuted by remember { mutableStateOf(false) }
                var privateCameraOn by remember { mutableStateOf(false) }
                var chatBubblesMessageSignal by remember { mutableIntStateOf(0) }
                var dialogsRefreshTick by remember { mutableIntStateOf(0) }
                var showAttachmentChooser by remember { mutableStateOf(false) }
                var pendingChatTarget by remember { mutableStateOf<ChatTarget?>(null) }
                var regUsername by remember { mutableStateOf("") }
                var regPassword by remember { mutableStateOf("") }

                // Title of the open chat when it belongs to this user, otherwise a generic label.
                fun peerLabel(userId: Int): String {
                    // A delegated state property cannot be smart-cast, so it is copied to a local
                    // before the null check.
                    val target = chatTarget
                    if (target != null && target.peerUserId == userId && target.title.isNotBlank()) {
                        return target.title
                    }
                    // Used when no chat is open, the open chat has another peer, or its title is
                    // blank.
                    return "\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c $userId"
                }

                // Checks whether this app version may run; when blocked, optionally drops the session.
                suspend fun refreshVersionGate(clearSessionOnBlock: Boolean = false): VersionCheck {
                    val check = evaluateAndroidVersionGate()
                    // Stored whatever the outcome, so a download link is available even when the
                    // version is not blocked.
                    versionDownloadUrl = check.downloadUrl
                    versionBlockedMessage = applyVersionGateResult(
                        check,
                        {
                            // The session is dropped only when the caller asks; by default a
                            // blocked version just shows the message.
                            if (clearSessionOnBlock) {
                                // The saved session is cleared on the IO dispatcher, off the main
                                // thread.
                                withContext(Dispatchers.IO) {
                                    hostActivity.clearSavedSession()
                                }
                                DialogPollScheduler.cancel(hostActivity)
                                SocketManager.disconnect()
                                SessionTokenHolder.clear()
                                authToken = ""
                                loggedInUsername = ""
                                // Zero matches the initial value held before anyone logs in.
                                currentUserId = 0
                            }
                        },
                        {
                            versionBlockedMessage = null
                        },
                    )
                    // The full result is returned so callers can use more than the message.
                    return check
                }
            }
        }
    }
}
