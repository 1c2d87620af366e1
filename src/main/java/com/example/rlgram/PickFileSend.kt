package com.example.rlgram

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.rlgram.chat.MediaCompressor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.buffer
import okio.source

internal suspend fun pickFileSend(
    context: Context,
    uri: Uri,
    authToken: String,
    conversationId: Int,
    otherUserId: Int,
    isGroup: Boolean,
    errorMessage: MutableState<String?>,
) {
    try {
        // A null stream returns without sending or showing an error. At most one byte past the limit
        // (rounded up to okio's segment) is read, so a larger file is refused without loading it whole.
        val bytes = context.contentResolver.openInputStream(uri)?.use {
            it.source().buffer().apply { request(MediaCompressor.MAX_UPLOAD_BYTES + 1L) }.buffer.readByteArray()
        } ?: return
        // Attachments are limited to 24 MiB
        if (bytes.size > MediaCompressor.MAX_UPLOAD_BYTES) {
            withContext(Dispatchers.Main) { errorMessage.value = "Файл слишком большой" }
            return
        }
        val displayName = queryDisplayName(context, uri) ?: "файл"
        // Direct chats with a positive id get a recipient; otherwise null.
        val recv = if (!isGroup && otherUserId > 0) otherUserId else null
        sendMediaEnvelope(authToken, conversationId, recv, "file", bytes, durationMs = 0L, fileName = displayName, isGroup = isGroup)
    } catch (_: Exception) {
        // Any read or send failure shows one generic message.
        withContext(Dispatchers.Main) { errorMessage.value = "Не удалось отправить файл" }
    }
}
