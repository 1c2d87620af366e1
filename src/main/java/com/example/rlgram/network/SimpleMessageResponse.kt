/*
 * Generic reply where both message and ok are optional and default to null.
 */
package com.example.rlgram.network

data class SimpleMessageResponse(
    val message: String? = null,
    val ok: Boolean? = null
)
