/*
 * When the effect is disposed, it stops voice playback, releases any active recorder and clears
 * its state, and deletes the recorded file.
 */
package com.example.rlgram

import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.example.rlgram.chat.VoiceMessagePlayer
import java.io.File

class VoiceCleanupDisposable(
    private val voiceRecorder: MutableState<MediaRecorder?>,
    private val voiceFile: MutableState<File?>
) : DisposableEffectResult {
    override fun dispose() {
        VoiceMessagePlayer.stop()
        voiceRecorder.value?.apply {
            // MediaRecorder.stop() throws if no valid audio was captured; the catch lets release()
            // still run.
            try {
                stop()
            } catch (_: Exception) {
            }
            release()
        }
        voiceRecorder.value = null
        voiceFile.value?.delete()
    }

}
