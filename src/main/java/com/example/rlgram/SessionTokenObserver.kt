package com.example.rlgram

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.rlgram.network.SessionTokenHolder
import com.example.rlgram.network.SocketManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun sessionTokenObserver(
    sessionReady: MutableState<Boolean>,
    scope: CoroutineScope,
    hostActivity: MainActivity,
    authToken: MutableState<String>,
    currentUserId: MutableIntState,
    loggedInUsername: MutableState<String>
) {
    // The callback is installed only once the session is ready.
    if (!sessionReady.value) return
    SessionTokenHolder.onTokensUpdated = { access, refresh ->
    // A refreshed token reaches the screens and the socket as well as the stored session.
    scope.launch {
        authToken.value = "Bearer $access"
        SocketManager.connect(access)
    }
    scope.launch(Dispatchers.IO) {
        sessionPersist(hostActivity, access, refresh, currentUserId, loggedInUsername)
    }
}
    // A refresh made before this point (while the session was restored) is taken up now.
    val access = SessionTokenHolder.accessTokenRaw
    if (access != null && "Bearer $access" != authToken.value) {
        SessionTokenHolder.onTokensUpdated?.invoke(access, SessionTokenHolder.refreshToken.orEmpty())
    }
}
