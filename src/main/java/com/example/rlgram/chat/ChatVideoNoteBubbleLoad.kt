/*
 * Same load as the video bubble but with a loading flag. Any exception clears the file state to
 * null. loading is set to false afterwards on both success and failure.
 */
package com.example.rlgram.chat

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun loadChatVideoNoteBubble(
    context: Context,
    authToken: String,
    fileId: String,
    crypto: MediaCryptoContext?,
    videoFile: MutableState<File?>,
    thumb: MutableState<Bitmap?>,
    loading: MutableState<Boolean>,
) {
    try {
        val f = MediaCache.loadVideoFile(context, authToken, fileId, ".mp4", crypto ?: MediaCryptoContext())
        videoFile.value = f
        thumb.value = MediaCache.videoThumb(f)
    } catch (_: Exception) {
        // Also clears a file already set when only the thumbnail step threw.
        videoFile.value = null
    }
    loading.value = false
}
