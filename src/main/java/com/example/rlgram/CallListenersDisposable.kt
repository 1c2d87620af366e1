/*
 * Compose effect result that unregisters five socket call listeners (incoming, ringing, accepted,
 * ended and error) by the ids given at construction when the effect is disposed.
 */
package com.example.rlgram

import androidx.compose.runtime.DisposableEffectResult
import com.example.rlgram.network.SocketManager

internal class CallListenersDisposable(
    private val incomingId: String,
    private val ringingId: String,
    private val acceptedId: String,
    private val endedId: String,
    private val errorId: String,
) : DisposableEffectResult {
    /**
     * Each id goes only to its matching remover, so constructor argument order must match the
     * listener kinds.
     */
    override fun dispose() {
        SocketManager.removeIncomingCallListener(incomingId)
        SocketManager.removeCallRingingListener(ringingId)
        SocketManager.removeCallAcceptedListener(acceptedId)
        SocketManager.removeCallEndedListener(endedId)
        SocketManager.removeCallErrorListener(errorId)
    }
}
