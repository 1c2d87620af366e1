/*
 * Immutable value pairing a message id with kind and file id strings.
 */
package com.example.rlgram

internal data class SharedMediaCell(
    val messageId: Int,
    val kind: String,
    val fileId: String,
)
