package com.example.rlgram.chat

/**
 * Контекст для расшифровки медиа (E2EE).
 */
data class MediaCryptoContext(
    val dmPeerUserId: Int? = null,
    val conversationId: Int? = null,
    val isGroup: Boolean = false
)
