/*
 * Prepares media for upload. Images are downscaled so their longer edge is at most 1600 px, then
 * re-encoded as JPEG at quality 82. Videos are only checked against the 24 MiB limit and are never
 * transcoded.
 */
package com.example.rlgram.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

/** Сжатие картинок; проверка размера видео по лимиту. */
object MediaCompressor {
    const val MAX_UPLOAD_BYTES = 24 * 1024 * 1024
    /** Целевой размер видео. */
    const val TARGET_VIDEO_BYTES = 12 * 1024 * 1024

    private const val MAX_IMAGE_EDGE = 1600
    private const val JPEG_QUALITY = 82

    fun compressImageBytes(raw: ByteArray): ByteArray {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
        val maxEdge = maxOf(bounds.outWidth, bounds.outHeight).coerceAtLeast(1)
        var sample = 1
        // A power-of-two sample is chosen from the header alone: for a 5000 px edge, 5000 becomes
        // 2500, then 1250, giving a sample of 4.
        while (maxEdge / sample > MAX_IMAGE_EDGE) sample *= 2

        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        // Bytes that can't be decoded are returned unchanged.
        var bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.size, opts) ?: return raw
        val w = bitmap.width
        val h = bitmap.height
        // Exact scaling handles what subsampling left above 1600 px. At or below 1600 px the scale
        // is 1 and this step is skipped.
        val scale = minOf(1f, MAX_IMAGE_EDGE.toFloat() / maxOf(w, h).toFloat())
        if (scale < 0.999f) {
            val nw = (w * scale).toInt().coerceAtLeast(1)
            val nh = (h * scale).toInt().coerceAtLeast(1)
            val scaled = Bitmap.createScaledBitmap(bitmap, nw, nh, true)
            // createScaledBitmap can return the same instance, and recycling it then would break
            // the compress below.
            if (scaled !== bitmap) bitmap.recycle()
            bitmap = scaled
        }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        val result = out.toByteArray()
        bitmap.recycle()
        return result
    }

    fun limitVideoBytes(raw: ByteArray): ByteArray {
        // Up to 24 MiB the bytes pass through unchanged. Anything larger fails the require with an
        // IllegalArgumentException.
        if (raw.size <= TARGET_VIDEO_BYTES || raw.size <= MAX_UPLOAD_BYTES) return raw
        require(raw.size <= MAX_UPLOAD_BYTES) { "Видео слишком большое (макс. 24 МБ)" }
        return raw
    }
}
