/*
 * Returned from a DisposableEffect so that leaving it emits a typing-stop event over the socket.
 */
package com.example.rlgram

import androidx.compose.runtime.DisposableEffectResult

import com.example.rlgram.network.SocketManager

internal class TypingStopOnDispose(
    private val decoyMode: Boolean,
    private val conversationId: Int,
) : DisposableEffectResult {
    override fun dispose() {
        // No event is sent in decoy mode or for a non-positive conversation id.
        if (!decoyMode && conversationId > 0) SocketManager.emitTypingStop(conversationId)
    }
}
