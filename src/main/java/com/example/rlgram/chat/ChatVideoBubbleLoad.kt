/*
 * Loads a video file and its thumbnail into Compose state for a chat bubble. A null crypto context
 * is replaced by a default one. Exceptions are swallowed, so any state not yet set stays as it
 * was.
 */
package com.example.rlgram.chat

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun loadChatVideoBubble(
    context: Context,
    authToken: String,
    fileId: String,
    crypto: MediaCryptoContext?,
    videoFile: MutableState<File?>,
    thumb: MutableState<Bitmap?>,
) {
    try {
        val f = MediaCache.loadVideoFile(context, authToken, fileId, ".mp4", crypto ?: MediaCryptoContext())
        videoFile.value = f
        thumb.value = MediaCache.videoThumb(f)
    } catch (_: Exception) {
    }
}
