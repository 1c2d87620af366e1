/*
 * Fetches an attachment's bytes through MediaCache, saves them as a cache file shared through the
 * app's FileProvider, and opens a viewer chooser on the main thread. The opening flag is cleared
 * on the main thread whatever the outcome.
 */
package com.example.rlgram.chat

import android.content.Context
import android.webkit.MimeTypeMap
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadAttachmentFile(
    context: Context,
    authToken: String,
    fileId: String,
    crypto: MediaCryptoContext,
    displayName: String,
    opening: MutableState<Boolean>
) {
    try {
        val bytes = MediaCache.loadBytes(context, authToken, fileId, ".bin", crypto)
        // Replace characters that are not allowed in file names
        val safeName = displayName.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        // The millisecond timestamp prefix keeps repeated saves of the same display name apart.
        val out = File(context.cacheDir, "att_${System.currentTimeMillis()}_$safeName")
        out.writeBytes(bytes)
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", out)
        var mime = context.contentResolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(out.extension)
            ?: "*/*"
        withContext(Dispatchers.Main) {
            openAttachmentChooser(context, uri, mime)
        }
    } catch (e: Exception) {
    } finally {
        withContext(Dispatchers.Main) { opening.value = false }
    }
}
