/*
 * Describes an incoming call; calls count as video unless told otherwise.
 */
package com.example.rlgram.call

data class IncomingCall(
    val callId: String,
    val callerId: Int,
    val isVideo: Boolean = true
)
