/*
 * Compose disposable result that unregisters a socket message listener by its id when the effect
 * leaves composition.
 */
package com.example.rlgram.ui

import androidx.compose.runtime.DisposableEffectResult
import com.example.rlgram.network.SocketManager

internal class DialogsMessageListenerDisposable(
    private val listenerId: String,
) : DisposableEffectResult {
    override fun dispose() {
        SocketManager.removeMessageListener(listenerId)
    }
}
