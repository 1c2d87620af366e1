/*
 * Encrypts the current edit text for the chat and sends it as the message's new content. The
 * server's updated message is handed to onMessageUpdated.
 */
package com.example.rlgram.chat

import androidx.compose.runtime.MutableState
import com.example.rlgram.network.CryptoManager
import com.example.rlgram.network.EditMessageRequest
import com.example.rlgram.network.MessageDto
import com.example.rlgram.network.RetrofitClient

internal suspend fun editMessageAction(
    authToken: String,
    message: MessageDto,
    dmPeerUserId: Int?,
    conversationId: Int?,
    isGroup: Boolean,
    editText: MutableState<String>,
    onMessageUpdated: (MessageDto) -> Unit
) {
    val encrypted = CryptoManager.encryptForChat(
        authToken,
        editText.value,
        dmPeerUserId,
        conversationId ?: 0,
        isGroup
    )
    val response = RetrofitClient.api.editMessage(
        authToken,
        message.id,
        EditMessageRequest(encrypted)
    )
    if (response.isSuccessful) {
        // A non-success response or a missing body does nothing. Exceptions from encryption or the
        // request propagate to the caller.
        response.body()?.message?.let(onMessageUpdated)
    }
}
