/*
 * Broadcasts a session-expired signal through a shared flow: tryEmit buffers one event, which only
 * current collectors receive, with no replay to later subscribers.
 */
package com.example.rlgram.network

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Событие «сессия истекла». */
object AuthSession {
    private val _expired = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    val expired: SharedFlow<Unit> = _expired.asSharedFlow()

    fun notifyExpired() {
        _expired.tryEmit(Unit)
    }
}
