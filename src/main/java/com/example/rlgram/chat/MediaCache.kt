/*
 * Keeps decrypted chat media as files in the app's media_cache directory, named by file id plus
 * extension, and downloads and decrypts only on a miss. Each hit or write stamps an in-memory
 * access time and the file's modification time. After each write the directory is trimmed,
 * deleting the least recently used files until it is within 256 MiB. Image, video and audio
 * loaders build on the byte loader, and thumbnails are read from a local video file.
 */
package com.example.rlgram.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import com.example.rlgram.network.CryptoManager
import com.example.rlgram.network.MediaRepository
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** Кэш расшифрованных медиа по file_id (LRU по времени доступа). */
object MediaCache {
    private const val MAX_CACHE_BYTES = 256L * 1024 * 1024

    /**
     * Maps file name to last access time in ms. It is filled only during this process, so after a
     * restart the trim falls back to file modification times.
     */
    private val accessOrder = ConcurrentHashMap<String, Long>()

    private fun cacheDir(context: Context): File {
        return File(context.filesDir, "media_cache").apply { if (!exists()) mkdirs() }
    }

    /**
     * The leading dot is optional: "jpg" and ".jpg" both resolve to "<fileId>.jpg".
     */
    private fun fileFor(context: Context, fileId: String, ext: String): File {
        val suffix = if (ext.startsWith(".")) ext else ".$ext"
        return File(cacheDir(context), "$fileId$suffix")
    }

    private fun touch(file: File) {
        accessOrder[file.name] = System.currentTimeMillis()
        file.setLastModified(System.currentTimeMillis())
    }

    private fun enforceLru(context: Context) {
        // If listFiles returns null, for example when the directory can't be read, nothing is
        // trimmed.
        val files = cacheDir(context).listFiles()?.filter { it.isFile } ?: return
        var total = files.sumOf { it.length() }
        if (total <= MAX_CACHE_BYTES) return
        // Files are deleted oldest first. Because forEach is inline, the return exits enforceLru
        // itself. Example: with 300 MiB in total and oldest files of 30 and 20 MiB, both are
        // deleted, leaving 250 MiB.
        files.sortedBy { accessOrder[it.name] ?: it.lastModified() }.forEach { file ->
            if (total <= MAX_CACHE_BYTES) return
            total -= file.length()
            accessOrder.remove(file.name)
            file.delete()
        }
    }

    suspend fun loadBytes(
        context: Context,
        authToken: String,
        fileId: String,
        ext: String,
        crypto: MediaCryptoContext = MediaCryptoContext()
    ): ByteArray {
        val cached = fileFor(context, fileId, ext)
        // A zero-length file counts as a miss, so it is downloaded again and overwritten.
        if (cached.exists() && cached.length() > 0L) {
            touch(cached)
            return cached.readBytes()
        }
        // Download and decryption failures propagate to the caller, and then nothing is written.
        val encrypted = MediaRepository.downloadEncryptedBlob(authToken, fileId)
        val plain = CryptoManager.decryptBinaryForChat(
            authToken,
            encrypted,
            crypto.dmPeerUserId,
            crypto.conversationId,
            crypto.isGroup
        )
        cached.writeBytes(plain)
        touch(cached)
        enforceLru(context)
        return plain
    }

    fun hasCached(context: Context, fileId: String, ext: String): Boolean {
        val cached = fileFor(context, fileId, ext)
        return cached.exists() && cached.length() > 0L
    }

    suspend fun loadImage(
        context: Context,
        authToken: String,
        fileId: String,
        crypto: MediaCryptoContext = MediaCryptoContext()
    ): Bitmap? = runCatching {
        // Any exception from download, decryption or decoding gives null, as do bytes that
        // BitmapFactory can't decode.
        val bytes = loadBytes(context, authToken, fileId, ".jpg", crypto)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()

    suspend fun loadVideoFile(
        context: Context,
        authToken: String,
        fileId: String,
        ext: String = ".mp4",
        crypto: MediaCryptoContext = MediaCryptoContext()
    ): File {
        val cached = fileFor(context, fileId, ext)
        // On a hit the stored file is returned without being read, so the player works straight
        // from disk.
        if (cached.exists() && cached.length() != 0L) {
            touch(cached)
            return cached
        }
        val bytes = loadBytes(context, authToken, fileId, ext, crypto)
        cached.writeBytes(bytes)
        touch(cached)
        enforceLru(context)
        return cached
    }

    /**
     * Follows the video path, with the file stored under the .m4a extension.
     */
    suspend fun loadAudioFile(
        context: Context,
        authToken: String,
        fileId: String,
        crypto: MediaCryptoContext = MediaCryptoContext()
    ): File = loadVideoFile(context, authToken, fileId, ext = ".m4a", crypto = crypto)

    /**
     * Takes the frame at 0 µs. Any failure gives null, and the retriever is released either way.
     */
    fun videoThumb(file: File): Bitmap? = runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.absolutePath)
            retriever.getFrameAtTime(0)
        } finally {
            retriever.release()
        }
    }.getOrNull()

    /** Удалить файлы из кэша по file_id. */
    fun evict(context: Context, fileId: String) {
        // Every extension stored for this id is removed, and only for this id: "12" leaves "123.jpg".
        cacheDir(context).listFiles()?.filter { it.name.startsWith("$fileId.") }?.forEach {
            accessOrder.remove(it.name)
            it.delete()
        }
    }
}
