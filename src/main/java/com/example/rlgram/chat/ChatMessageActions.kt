package com.example.rlgram.chat

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.example.rlgram.network.MessageDto

/** Edit and delete of an own message, as the bubble's menu runs them. */
object ChatMessageActions {
    /** The message as the server stores it after the edit, or null when the edit was refused. */
    suspend fun editMessage(
        authToken: String,
        message: MessageDto,
        newText: String,
        dmPeerUserId: Int?,
        conversationId: Int?,
        isGroup: Boolean,
    ): MessageDto? {
        var updated: MessageDto? = null
        editMessageAction(authToken, message, dmPeerUserId, conversationId, isGroup, mutableStateOf(newText)) { updated = it }
        return updated
    }

    /** Throws with the shown text when the server did not delete the message. */
    suspend fun deleteMessage(context: Context, authToken: String, message: MessageDto, mediaFileId: String?) {
        val error = mutableStateOf<String?>(null)
        deleteMessageAction(authToken, message, mediaFileId, context, mutableStateOf(true), error) {}
        error.value?.let { throw IllegalStateException(it) }
    }
}
