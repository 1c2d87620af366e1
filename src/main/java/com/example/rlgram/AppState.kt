package com.example.rlgram

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Where a call stands, as [MainActivity] reads it; ids are the server's call ids. */
sealed interface CallState {
    data object Idle : CallState
    data class Ringing(val outgoing: Boolean, val callId: String) : CallState
    data class Connected(val callId: String) : CallState
}

/** Publishes the call state that AppRoot keeps in its call states. */
class CallController {
    private val _state = MutableStateFlow<CallState>(CallState.Idle)
    val state: StateFlow<CallState> = _state.asStateFlow()

    fun update(state: CallState) {
        _state.value = state
    }
}

/** State shared by the activity and its root composable. */
object AppState {
    val callController = CallController()
}
