/*
 * Immutable outgoing-message record keyed by client id, holding preview, encrypted text, failure
 * flag and optional reply.
 */
package com.example.rlgram

import com.example.rlgram.network.MessageDto

data class PendingOutgoing(
    val clientId: String,
    val plainPreview: String,
    val encryptedText: String,
    val failed: Boolean = false,
    val replyTo: MessageDto? = null,
)
