/*
 * Carries muted and pinned flags, both false unless given.
 */
package com.example.rlgram.network

data class MutePinRequest(val muted: Boolean = false, val pinned: Boolean = false)
