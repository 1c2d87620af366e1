/*
 * Deletes a chat message on the server and mirrors the result into Compose state. If the message's
 * voice file is playing, playback stops before the request goes out. On success the cached media
 * is evicted, the confirmation closes and the message id goes to onMessageDeleted. Failures only
 * set deleteError, with one text for a rejected response and another for a thrown exception, and
 * all state writes run on the main dispatcher.
 */
package com.example.rlgram.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.rlgram.network.DeleteMessageRequest
import com.example.rlgram.network.MessageDto
import com.example.rlgram.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteMessageAction(
    authToken: String,
    message: MessageDto,
    mediaFileId: String?,
    context: Context,
    showDeleteConfirm: MutableState<Boolean>,
    deleteError: MutableState<String?>,
    onMessageDeleted: (Int) -> Unit
) {
    // Stop playback first if the voice message being deleted is currently playing
    if (mediaFileId != null && VoiceMessagePlayer.activeFileId == mediaFileId) {
        withContext(Dispatchers.Main) { stopVoicePlayback() }
    }
    try {
        // mediaFileId goes in the request body even when it is null.
        val response = RetrofitClient.api.deleteMessage(
            authToken,
            message.id,
            DeleteMessageRequest(mediaFileId)
        )
        if (response.isSuccessful) {
            if (mediaFileId != null) {
                // Eviction waits for the server's confirmation, so a failed delete keeps the
                // cached file.
                MediaCache.evict(context, mediaFileId)
            }
            withContext(Dispatchers.Main) {
                showDeleteConfirm.value = false
                onMessageDeleted(message.id)
            }
        } else {
            withContext(Dispatchers.Main) {
                deleteError.value = "Не удалось удалить"
            }
        }
    } catch (_: Exception) {
        withContext(Dispatchers.Main) {
            deleteError.value = "Нет соединения"
        }
    }
}
