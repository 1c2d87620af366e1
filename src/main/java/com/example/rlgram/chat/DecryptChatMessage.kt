/*
 * Decrypts a message's text for a direct or group chat through CryptoManager, and returns null
 * instead of throwing when decryption fails.
 */
package com.example.rlgram.chat

import com.example.rlgram.network.CryptoManager
import com.example.rlgram.network.MessageDto
import kotlinx.coroutines.CancellationException

private suspend fun decryptChatMessage(
    authToken: String,
    dto: MessageDto,
    dmPeerUserId: Int?,
    conversationId: Int?,
    isGroup: Boolean
): String? {
    return try {
        CryptoManager.decryptForChat(authToken, dto.text, dmPeerUserId, conversationId, isGroup)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so coroutine cancellation still propagates rather than turning
        // into a null result.
        throw e
    } catch (e: Exception) {
        null
    }
}
