/*
 * Flushes the offline queue through OfflineSync.flushQueue only when all three checks pass: the
 * session is ready, the token is not blank and the network state is Online. Otherwise it returns
 * without doing anything, and a later call can try again.
 */
package com.example.rlgram

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.rlgram.network.NetworkUiState
import com.example.rlgram.network.OfflineSync

internal suspend fun flushOfflineQueue(
    context: Context,
    sessionReady: MutableState<Boolean>,
    authToken: MutableState<String>,
    networkState: State<NetworkUiState>
) {
    if (MainActivity.isSessionReady(sessionReady) && MainActivity.authToken(authToken).isNotBlank()) {
                if (MainActivity.networkState(networkState) == NetworkUiState.Online) {
                    OfflineSync.flushQueue(context, MainActivity.authToken(authToken))
                }
            }
}
