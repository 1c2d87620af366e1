/*
 * The result of a PIN check: an ok flag and an optional mode string.
 */
package com.example.rlgram.network

data class PinVerifyResponse(
    val ok: Boolean = false,
    val mode: String? = null
)
