package com.example.rlgram

/**
 * Equality compares messageId, kind and fileId together.
 */
private data class SharedMediaCell(
    val messageId: Int,
    val kind: String,
    val fileId: String,
)
