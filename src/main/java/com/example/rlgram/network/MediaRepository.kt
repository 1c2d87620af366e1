/*
 * Runs upload and download calls on the IO dispatcher and turns each HTTP reply into a plain
 * result or an IOException. Uploads wrap raw bytes as a multipart "file" part and return the
 * server's file id or avatar URL. Downloads read the whole body into memory. Each call takes the
 * authorization header from its caller and keeps no state between calls.
 */
package com.example.rlgram.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

object MediaRepository {
    suspend fun uploadEncryptedBlob(
        authorizationHeader: String,
        encryptedBinary: ByteArray,
        receiverId: Int? = null,
        conversationId: Int? = null
    ): String = withContext(Dispatchers.IO) {
        val body = encryptedBinary.toRequestBody("application/octet-stream".toMediaType())
        val filePart = MultipartBody.Part.createFormData("file", "payload.bin", body)
        // A null id gives a null part, so the field is passed as absent rather than as text.
        val receiverPart = receiverId?.toString()?.toRequestBody("text/plain".toMediaType())
        val convPart = conversationId?.toString()?.toRequestBody("text/plain".toMediaType())
        val response = RetrofitClient.api.uploadEncryptedBlob(authorizationHeader, receiverPart, convPart, filePart)
        // Any non-2xx status fails here with its code, so a 413 reply throws "HTTP 413".
        if (!response.isSuccessful) throw java.io.IOException("Загрузка файла: HTTP ${response.code()}")
        // Even a 2xx reply throws if it has no parsed body.
        response.body()?.fileId ?: throw java.io.IOException("Пустой ответ сервера")
    }

    suspend fun downloadEncryptedBlob(authorizationHeader: String, fileId: String): ByteArray =
        withContext(Dispatchers.IO) {
            val response = RetrofitClient.api.downloadEncryptedBlob(authorizationHeader, fileId)
            if (!response.isSuccessful) throw java.io.IOException("Скачивание: HTTP ${response.code()}")
            // The stream is closed once fully read, and the whole blob is held in one array.
            response.body()?.byteStream()?.use { it.readBytes() } ?: throw java.io.IOException("Пустое тело ответа")
        }

    suspend fun uploadAvatar(authorizationHeader: String, jpegBytes: ByteArray): String =
        withContext(Dispatchers.IO) {
            val body = jpegBytes.toRequestBody("image/jpeg".toMediaType())
            val filePart = MultipartBody.Part.createFormData("file", "avatar.jpg", body)
            val response = RetrofitClient.api.uploadAvatar(authorizationHeader, filePart)
            if (!response.isSuccessful) throw java.io.IOException("Загрузка аватара: HTTP ${response.code()}")
            response.body()?.avatarUrl ?: throw java.io.IOException("Пустой ответ сервера")
        }
}
