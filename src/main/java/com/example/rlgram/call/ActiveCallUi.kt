package com.example.rlgram.call

/**
 * The call on screen: isInitiator is true for the caller, who sends the offer once the callee accepts.
 */
data class ActiveCallUi(
    val callId: String,
    val peerId: Int,
    val peerLabel: String,
    val isInitiator: Boolean,
    val isVideo: Boolean,
)
