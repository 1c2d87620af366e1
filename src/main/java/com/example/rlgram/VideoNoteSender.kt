/*
 * Sends a recorded video note file as a "videonote" media envelope with its measured duration, and
 * reports a refusal or failure through errorMessage.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendVideoNote(
    file: File,
    authToken: String,
    conversationId: Int,
    otherUserId: Int,
    isGroup: Boolean,
    errorMessage: MutableState<String?>
) {
    try {
        // Video notes larger than 12 MiB (12,582,912 bytes) are refused: a cut file would not play.
        val bytes = file.readBytes()
        if (bytes.size > 12 * 1024 * 1024) {
            withContext(Dispatchers.Main) { errorMessage.value = "Видеокружок слишком большой (макс. 12 МБ)" }
            return
        }
        val durationMs = audioDurationMs(file.absolutePath)

        // The recipient id is passed only for a direct chat with a positive id; otherwise null is
        // passed.
        sendMediaEnvelope(
            authToken,
            conversationId,
            otherUserId.takeIf { !isGroup && it > 0 },
            "videonote",
            bytes,
            durationMs,
            isGroup = isGroup,
        )

        // This is reached only if sending did not throw, so a failed or oversized note keeps its
        // file.
        file.delete()
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            errorMessage.value = "Не удалось отправить видеокружок"
        }
    }
}
