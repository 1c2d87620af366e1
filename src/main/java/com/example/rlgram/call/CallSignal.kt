package com.example.rlgram.call

/**
 * One WebRTC signalling message relayed over socket.io (call_signal): type is offer, answer or ice.
 */
data class CallSignal(
    val callId: String,
    val type: String,
    val sdp: String? = null,
    val candidate: String? = null,
    val sdpMid: String? = null,
    val sdpMLineIndex: Int? = null
)
