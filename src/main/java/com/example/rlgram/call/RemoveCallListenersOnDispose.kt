/*
 * Compose effect cleanup for a call: on dispose it unregisters the signal and call-ended socket
 * listeners by their ids, then releases the WebRTC engine.
 */
package com.example.rlgram.call

import androidx.compose.runtime.DisposableEffectResult
import com.example.rlgram.network.SocketManager

class RemoveCallListenersOnDispose(
    private val signalListenerId: String,
    private val endedListenerId: String,
    private val engine: WebRtcCallEngine
) : DisposableEffectResult {
    override fun dispose() {
        SocketManager.removeCallSignalListener(signalListenerId)
        SocketManager.removeCallEndedListener(endedListenerId)
        engine.release()
    }
}
