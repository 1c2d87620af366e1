/*
 * Plays a local video file on a loop, cropped and clipped to a circle, using an Android VideoView
 * embedded in Compose. A flag swaps the VideoView for a tappable retry label when setup,
 * preparation or playback fails. Tapping the label bumps a counter, and that rebuilds the flag,
 * the effect and the embedded view. onStopped fires when the effect keyed on path and counter is
 * disposed, and from the completion listener.
 */
package com.example.rlgram.chat

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File

@Composable
fun CircularVideoPlayer(
    videoFile: File,
    modifier: Modifier = Modifier,
    onStopped: () -> Unit = {}
) {
    val path = videoFile.absolutePath
    // counter для ключей — пересоздаём AndroidView при кнопке "Повторить"
    val counter    = remember(path) { mutableIntStateOf(0) }
    // Because it is keyed on counter, each retry gets a fresh false flag; true here selects the
    // retry label, not the video.
    val showVideo  = remember(path, counter.intValue) { mutableStateOf(false) }

    // Keyed on path and counter, so onStopped runs on every file change, on every retry and when
    // the player leaves composition.
    DisposableEffect(path, counter.intValue) {
        onDispose { onStopped() }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .clip(CircleShape),
        contentAlignment = Alignment.Center
    ) {
        if (showVideo.value) {
            // Ошибка воспроизведения — вместо VideoView показываем кнопку повтора
            Text(
                text = "Повторить",
                modifier = Modifier.clickable {
                    showVideo.value = false
                    // Incrementing re-keys the remembered flag and the effect, for example 0 to 1,
                    // so the old effect's onStopped runs and a new view is built.
                    counter.intValue++
                },
                color = Color.White,
                fontSize = 14.sp
            )
        } else {
            // onRelease stops playback whenever this view leaves composition, for example when the
            // retry label replaces it.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx: Context ->
                    val vv = VideoView(ctx).apply {
                        layoutParams = android.view.ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        // The flag change is posted to the view's message queue, not set directly
                        // inside the callback.
                        setOnErrorListener { _, _, _ ->
                            // Ошибка воспроизведения — заменяем UI кнопкой повтора
                            post { showVideo.value = true }
                            true // говорим системе что ошибка обработана
                        }
                    }
                    runCatching {
                        vv.setVideoURI(Uri.fromFile(videoFile))
                        // Looping and scaling mode need the MediaPlayer, which is only handed over
                        // once preparation finishes.
                        vv.setOnPreparedListener { mp ->
                            runCatching {
                                mp.isLooping = true
                                // Fills the circle by cropping the edges instead of letterboxing.
                                mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
                                vv.start()
                            }.onFailure {
                                vv.post { showVideo.value = true }
                            }
                        }
                        vv.setOnCompletionListener { onStopped() }
                    }.onFailure {
                        // Exceptions thrown while setting the source or the listeners also switch
                        // to the retry label.
                        vv.post { showVideo.value = true }
                    }
                    vv
                },
                onRelease = { view ->
                    runCatching { view.stopPlayback() }
                }
            )
        }
    }
}
