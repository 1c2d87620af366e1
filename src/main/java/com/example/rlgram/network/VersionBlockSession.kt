/*
 * Relays a signal with no data from notifyBlocked to the current collectors of blocked; nothing is
 * replayed to later ones.
 */
package com.example.rlgram.network

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object VersionBlockSession {
    private val _blocked = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val blocked: SharedFlow<Unit> = _blocked.asSharedFlow()

    fun notifyBlocked() {
        // Never suspends; a second signal is dropped while one still waits unread in the single
        // buffer slot.
        _blocked.tryEmit(Unit)
    }
}
