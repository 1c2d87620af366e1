/*
 * Reads an image from a content Uri, re-encodes it as JPEG when it decodes, uploads it as a
 * multipart "file" part, and on a successful reply stores the returned avatar_url in avatarUrl; a
 * missing stream, an error reply or an exception leaves avatarUrl as it was.
 */
package com.example.rlgram

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.rlgram.network.RetrofitClient
import java.io.ByteArrayOutputStream
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun uploadGroupAvatar(context: Context, uri: Uri, authToken: String, conversationId: Int, avatarUrl: MutableState<String?>) {
    try {
        // A null stream ends the call with no upload.
        val inputStream = context.contentResolver.openInputStream(uri) ?: return
        val bytes = inputStream.use { it.readBytes() }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // Bytes that don't decode as a bitmap are sent unchanged, still labelled image/jpeg.
        val compressedBytes = if (bitmap != null) {
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos)
            baos.toByteArray()
        } else bytes
        val requestBody = compressedBytes.toRequestBody("image/jpeg".toMediaType())
        val part = MultipartBody.Part.createFormData("file", "avatar.jpg", requestBody)
        val api = RetrofitClient.api
        val resp = api.uploadGroupAvatar(authToken, conversationId, part)
        if (resp.isSuccessful) {
            val body = resp.body()
            // A successful reply with no body or without an avatar_url key sets avatarUrl to null.
            avatarUrl.value = body?.get("avatar_url")
        }
    } catch (_: Exception) {
        // Upload failures are silently ignored
    }
}
