/*
 * Saves the session, with its bearer token, username, user id and refresh token, unless stealth
 * mode is on.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.rlgram.data.SessionPreferences
import com.example.rlgram.network.JwtUserId

internal suspend fun sessionPersist(
    hostActivity: MainActivity,
    access: String,
    refresh: String,
    currentUserId: MutableIntState,
    loggedInUsername: MutableState<String>
) {
    if (SessionPreferences.getStealthMode(hostActivity)) return
    // Ids of zero or below mean unknown, so the id is then taken from the access token.
    val uid = currentUserId.value.takeIf { it > 0 }
        ?: JwtUserId.fromBearerToken("Bearer $access")
    SessionPreferences.savePersistedSession(
        hostActivity,
        "Bearer $access",
        loggedInUsername.value,
        uid,
        refresh,
    )
}
