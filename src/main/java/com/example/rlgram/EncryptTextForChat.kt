/*
 * Encrypts a chat message through CryptoManager, naming a recipient only for a direct chat with a
 * positive user id.
 */
package com.example.rlgram

import com.example.rlgram.network.CryptoManager

internal suspend fun encryptTextForChat(
    authToken: String,
    trimmed: String,
    otherUserId: Int,
    conversationId: Int,
    isGroup: Boolean,
): String {
    val recv = if (isGroup || otherUserId <= 0) null else otherUserId
    return CryptoManager.encryptForChat(authToken, trimmed, recv, conversationId, isGroup)
}
