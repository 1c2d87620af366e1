/*
 * Loads a chat image through MediaCache into Compose state, and sets the error flag when no bitmap
 * comes back or loading throws. On a throw, the bitmap state keeps its previous value.
 */
package com.example.rlgram.chat

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal suspend fun loadChatImage(
    context: Context,
    authToken: String,
    fileId: String,
    crypto: MediaCryptoContext,
    bitmap: MutableState<android.graphics.Bitmap?>,
    error: MutableState<Boolean>
) {
    try {
        bitmap.value = MediaCache.loadImage(context, authToken, fileId, crypto)
        if (bitmap.value == null) error.value = true
    } catch (e: Exception) {
        error.value = true
    }
}
