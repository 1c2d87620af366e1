/*
 * Compose effect result that removes the socket message listener registered under the stored id
 * when the effect is disposed.
 */
package com.example.rlgram

import androidx.compose.runtime.DisposableEffectResult
import com.example.rlgram.network.SocketManager

internal class MessageListenerDisposable(
    private val listenerId: String,
) : DisposableEffectResult {
    override fun dispose() {
        SocketManager.removeMessageListener(listenerId)
    }
}
