package com.example.rlgram.chat

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import java.io.File

/**
 * One player is shared by all messages, so starting a clip stops any other. Callbacks run on the
 * main thread.
 */
object VoiceMessagePlayer {
    private var player: MediaPlayer? = null
    var activeFileId: String? = null
        private set

    private var progressRunnable: Runnable? = null
    private val handler = Handler(Looper.getMainLooper())

    fun isPlaying(fileId: String): Boolean = activeFileId == fileId && player?.isPlaying == true

    fun stop() {
        progressRunnable?.let { handler.removeCallbacks(it) }
        progressRunnable = null
        // Apart, so a player that never loaded its file (stop throws) is still released.
        runCatching { player?.stop() }
        runCatching { player?.release() }
        player = null
        activeFileId = null
    }

    fun togglePlay(
        fileId: String,
        audioFile: File,
        onPlayingChanged: (Boolean) -> Unit,
        onProgress: ((progress: Float, durationMs: Int) -> Unit)? = null,
    ) {
        // Only a playing clip pauses here. Tapping a paused clip falls through and restarts it
        // from the beginning, because `stop()` releases the player.
        if (activeFileId == fileId && player?.isPlaying == true) {
            player?.pause()
            onPlayingChanged(false)
            return
        }

        // Cancels the previous clip's progress ticks before the new player exists.
        stop()

        // Stored before it loads the file, so a player whose file fails to load is still released
        // by the next stop().
        MediaPlayer().also { player = it }.apply {
            setDataSource(audioFile.absolutePath)
            // `prepare()` blocks the calling thread until the file is ready.
            prepare()
            start()
            // Stops this MediaPlayer (not the whole singleton) when playback finishes.
            setOnCompletionListener { finished ->
                // The length is read before stop() releases the player.
                val length = finished.duration
                stop()
                onPlayingChanged(false)
                onProgress?.invoke(0f, length)
            }
        }

        activeFileId = fileId
        onPlayingChanged(true)

        if (onProgress != null) {
            progressRunnable = object : Runnable {
                override fun run() {
                    val mp = player ?: return
                    // An old tick left over from another clip stops once a different file is
                    // active.
                    if (activeFileId != fileId) return
                    // Clamped to avoid dividing by zero when the duration is unknown. For example,
                    // 3000 of 12000 ms gives 0.25.
                    val duration = mp.duration.coerceAtLeast(1)
                    val progress = mp.currentPosition.toFloat() / duration
                    onProgress(progress, duration)
                    // Ticks every 120 ms while playing. Rescheduling stops after a pause or the
                    // end of playback.
                    if (mp.isPlaying) {
                        handler.postDelayed(this, 120L)
                    }
                }
            }.also { handler.post(it) }
        }
    }
}
