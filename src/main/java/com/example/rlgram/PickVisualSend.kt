/*
 * Sends a picked image or video to a chat as a media envelope, choosing the path by the MIME type
 * the content resolver reports. A video is passed through MediaCompressor.limitVideoBytes, timed
 * from a temporary cache file and sent with that duration; anything else is recompressed as an
 * image and sent with zero duration. Failures set errorMessage on the main thread, while a null
 * input stream returns silently.
 */
package com.example.rlgram

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.rlgram.chat.MediaCompressor
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.buffer
import okio.source

internal suspend fun pickVisualSend(
    context: Context,
    uri: Uri,
    authToken: String,
    conversationId: Int,
    otherUserId: Int,
    isGroup: Boolean,
    errorMessage: MutableState<String?>,
) {
    try {
        // An unknown type becomes empty, so such content takes the image path.
        val mime = context.contentResolver.getType(uri).orEmpty()
        // A video is read to at most one byte past the upload limit (as a picked file is), so one far
        // larger is refused below without being loaded whole.
        val bytes = context.contentResolver.openInputStream(uri)?.use {
            if (mime.startsWith("video")) it.source().buffer().apply { request(MediaCompressor.MAX_UPLOAD_BYTES + 1L) }.buffer.readByteArray()
            else it.readBytes()
        } ?: return
        // Only a direct chat with a positive user id names a recipient; groups pass null.
        val recv = if (!isGroup && otherUserId > 0) otherUserId else null
        if (mime.startsWith("video")) {
            val limited = try {
                // An IllegalArgumentException here shows its own message, if it has one, and stops
                // before the general failure text.
                MediaCompressor.limitVideoBytes(bytes)
            } catch (e: IllegalArgumentException) {
                withContext(Dispatchers.Main) {
                    errorMessage.value = e.message ?: "Видео слишком большое"
                }
                return
            }
            // Duration is read from a temporary copy of the video
            val tmpFile = File(context.cacheDir, "pick_vid_${System.currentTimeMillis()}.mp4")
            // The duration helper takes a file path, so the limited bytes are written to the cache
            // first.
            tmpFile.writeBytes(limited)
            val durMs = audioDurationMs(tmpFile.absolutePath)
            tmpFile.delete()
            sendMediaEnvelope(authToken, conversationId, recv, "video", limited, durationMs = durMs, isGroup = isGroup)
        } else {
            val compressed = MediaCompressor.compressImageBytes(bytes)
            sendMediaEnvelope(authToken, conversationId, recv, "image", compressed, durationMs = 0L, isGroup = isGroup)
        }
    } catch (_: Exception) {
        withContext(Dispatchers.Main) { errorMessage.value = "Не удалось отправить медиа" }
    }
}
