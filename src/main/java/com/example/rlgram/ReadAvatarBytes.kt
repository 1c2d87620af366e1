/*
 * Produces avatar bytes from a content URI for UploadAvatar, which runs it on the IO dispatcher.
 * All work happens inside use, so the stream closes on every exit, including the early raw return.
 */
package com.example.rlgram

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream

/** Читает изображение по URI; если оно декодируется, уменьшает до 512 px и перекодирует в JPEG. */
internal class ReadAvatarBytes(
    private val context: Context,
    private val uri: Uri,
) {
    suspend fun run(): ByteArray =
        context.contentResolver.openInputStream(uri).use { input ->
            if (input == null) throw IllegalStateException("empty")
            val raw = input.readBytes()
            // Data that BitmapFactory cannot decode is returned unchanged rather than re-encoded.
            val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return@use raw
            val maxSide = 512
            val scaled =
                if (bmp.width <= maxSide && bmp.height <= maxSide) {
                    bmp
                } else {
                    // Scale by the tighter side: 1024x768 gives r = min(0.5, 0.667, 1) = 0.5, so
                    // 512x384; the 1f cap rules out upscaling.
                    val r = minOf(maxSide / bmp.width.toFloat(), maxSide / bmp.height.toFloat(), 1f)
                    val nw = (bmp.width * r).toInt().coerceAtLeast(1)
                    val nh = (bmp.height * r).toInt().coerceAtLeast(1)
                    Bitmap.createScaledBitmap(bmp, nw, nh, true)
                }
            ByteArrayOutputStream().use { bos ->
                scaled.compress(Bitmap.CompressFormat.JPEG, 88, bos)
                bos.toByteArray()
            }
        }
}
