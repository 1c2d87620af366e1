package com.example.rlgram

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.example.rlgram.data.AppPreferences
import com.example.rlgram.data.ThemeMode
import com.example.rlgram.network.OfflineSync
import com.example.rlgram.security.E2eeManager
import com.example.rlgram.ui.theme.RLGramTheme
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class MainActivity : ComponentActivity() {
    /** Буфер deep-link: ID профиля (0 — нет). */
    private val _deeplinkProfileUserId = MutableStateFlow(0)
    val deeplinkProfileUserId = _deeplinkProfileUserId.asStateFlow()

    private val _deeplinkAdminSession = MutableStateFlow<String?>(null)
    val deeplinkAdminSession = _deeplinkAdminSession.asStateFlow()

    private val _deeplinkWebSession = MutableStateFlow<String?>(null)

    val deeplinkWebSession = _deeplinkWebSession.asStateFlow()

    private fun consumeProfileDeeplink(intent: Intent?) {
        val id = parseProfileUserIdFromIntent(intent)
        // Only positive IDs are stored, because 0 marks "no profile". A missing, zero or negative
        // ID leaves a pending value in place.
        if (id != null && id > 0) {
            _deeplinkProfileUserId.value = id
        }
        // A null parse result does not clear a pending session. Only clearDeeplinkAdminSession and
        // clearDeeplinkWebSession reset these values.
        parseAdminLoginSessionFromIntent(intent)?.let { s ->
            _deeplinkAdminSession.value = s
        }
        parseWebLoginSessionFromIntent(intent)?.let { s ->
            _deeplinkWebSession.value = s
        }
    }

    fun clearDeeplinkProfile() {
        _deeplinkProfileUserId.value = 0
    }

    fun clearDeeplinkAdminSession() {
        _deeplinkAdminSession.value = null
    }

    fun clearDeeplinkWebSession() {
        _deeplinkWebSession.value = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        E2eeManager.init(this)
        OfflineSync.bindAckListeners()
        // The intent is parsed before setContent, so the first composition already sees the
        // buffered deep-link values.
        consumeProfileDeeplink(intent)
        setContent {
            // SYSTEM is used until the stored theme preference emits.
            val themeMode by AppPreferences.themeModeFlow(this).collectAsState(initial = ThemeMode.SYSTEM)
            RLGramTheme(themeMode = themeMode) {
                val callState by appState.callController.state.collectAsState()
                val outgoing = (callState as? CallState.Ringing)?.outgoing == true
                // If callState is neither Connected nor Ringing, both safe casts give null, and
                // null != 0L is true, so canLeaveMiniCall is then true.
                AppRoot(
                    activity = this,
                    deeplinkProfileId = deeplinkProfileUserId,
                    clearDeeplinkProfile = { clearDeeplinkProfile() },
                    deeplinkAdminSession = deeplinkAdminSession,
                    clearDeeplinkAdminSession = { clearDeeplinkAdminSession() },
                    deeplinkWebSession = deeplinkWebSession,
                    clearDeeplinkWebSession = { clearDeeplinkWebSession() },
                    canLeaveMiniCall = (callState as? CallState.Connected)?.callId != 0L || (callState as? CallState.Ringing)?.callId != 0L ||
                        (outgoing && (callState as? CallState.Ringing)?.callId != 0L)
                )
            }
        }
    }

}

private val appState = AppState
