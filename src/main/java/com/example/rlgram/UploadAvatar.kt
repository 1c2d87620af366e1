/*
 * Reads and shrinks the picked image off the main thread, uploads it with the auth token and
 * stores the returned path in avatarUrl, with avatarUploading held true for the whole attempt.
 */
package com.example.rlgram

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.rlgram.network.MediaRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UploadAvatar(
    private val authToken: String,
    private val avatarUploading: MutableState<Boolean>,
    private val context: Context,
    private val uri: Uri,
    private val avatarUrl: MutableState<String?>,
    private val infoDialog: MutableState<String?>,
) {
    suspend fun run() {
        avatarUploading.value = true
        try {
            val bytes =
                withContext(Dispatchers.IO) {
                    ReadAvatarBytes(context, uri).run()
                }
            val path = MediaRepository.uploadAvatar(authToken, bytes)
            avatarUrl.value = path
        } catch (e: Exception) {
            // Any read, decode or upload exception ends here with one generic message, and
            // avatarUrl keeps its previous value.
            infoDialog.value = "Не удалось загрузить фото"
        } finally {
            avatarUploading.value = false
        }
    }
}
