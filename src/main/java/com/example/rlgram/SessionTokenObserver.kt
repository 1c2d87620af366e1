package com.example.rlgram

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.rlgram.network.SessionTokenHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private suspend fun SetupHandlersContext.sessionTokenObserver(
    sessionReady: MutableState<Boolean>,
    scope: CoroutineScope,
    hostActivity: MainActivity,
    currentUserId: MutableIntState,
    loggedInUsername: MutableState<String>
) {
    // The callback is installed only once the session is ready.
    if (!sessionReady.value) return
    SessionTokenHolder.setOnTokensUpdated { access, refresh ->
    scope.launch(Dispatchers.IO) {
        sessionPersist(hostActivity, access, refresh, currentUserId, loggedInUsername)
    }
}
}
