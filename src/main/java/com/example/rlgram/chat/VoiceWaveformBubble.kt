/*
 * Renders a voice message as a tappable bubble with a play/pause glyph, a row of waveform bars and
 * a seconds label. A tap loads the audio file through MediaCache on the IO dispatcher, then passes
 * it to VoiceMessagePlayer on the main thread. The player's callbacks write into the remembered
 * playing, progress and duration state, which redraws the glyph, bar colours and label. All of
 * this state is keyed by fileId, and leaving composition stops the shared player only if it is
 * still on this file.
 */
package com.example.rlgram.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.rlgram.ui.theme.RLGramTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 微信系语音气泡：播放图标 + 波形条 + 时长；点击播放（同路径 toggle 暂停）。
 */
@Composable
fun VoiceWaveformBubble(
    fileId: String,
    durationMs: Long,
    authToken: String,
    isMine: Boolean,
    crypto: MediaCryptoContext = MediaCryptoContext(),
) {
    val extra = RLGramTheme.extra
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var playing by remember(fileId) { mutableStateOf(false) }
    var progress by remember(fileId) { mutableFloatStateOf(0f) }
    // Starts from the given duration, clamped so a negative value becomes 0, and is replaced by
    // any positive duration the player reports.
    var playDurationMs by remember(fileId) { mutableIntStateOf(durationMs.toInt().coerceAtLeast(0)) }

    val bars = remember(fileId) {
        val n = 36
        List(n) {
            // Bar heights come from the fileId hash, so the same message always draws the same
            // shape without reading the audio. Kotlin's % keeps the dividend's sign, so abs maps
            // the result into 0..99; for example -1234 gives -34, then 34.
            val raw = ((fileId.hashCode() + it * 17) % 100).let { h -> kotlin.math.abs(h) }
            // Maps 0..99 to 0.25..0.9925 of the canvas height so no bar is flat; 34 gives 0.505.
            0.25f + (raw / 100f) * 0.75f
        }
    }

    val bubbleColor = if (isMine) extra.bubbleMine else extra.bubbleOther
    val contentColor = if (isMine) extra.bubbleMineText else extra.bubbleOtherText
    val waveColor = if (isMine) Color.White.copy(alpha = 0.85f) else MaterialTheme.colorScheme.primary

    DisposableEffect(fileId) {
        onDispose {
            // VoiceMessagePlayer is shared across bubbles, so this check keeps a disposed bubble
            // from stopping another message's playback.
            if (VoiceMessagePlayer.activeFileId == fileId) {
                VoiceMessagePlayer.stop()
            }
        }
    }

    // Keyed on every captured value so a tap never uses a stale token, crypto context or scope.
    val onClick = remember(fileId, authToken, crypto, context, scope) {
        {
            scope.launch(Dispatchers.IO) {
                try {
                    val file = MediaCache.loadAudioFile(context, authToken, fileId, crypto)
                    withContext(Dispatchers.Main) {
                        VoiceMessagePlayer.togglePlay(
                            fileId,
                            file,
                            onPlayingChanged = { playing = it },
                            onProgress = { p, dur ->
                                progress = p
                                if (dur > 0) playDurationMs = dur
                            },
                        )
                    }
                } catch (_: Exception) {
                }
            }
            // Makes the lambda return Unit rather than the launched Job, so it fits clickable's
            // onClick.
            Unit
        }
    }

    Row(
        modifier = Modifier
            .width(220.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(bubbleColor)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = if (playing) "⏸" else "▶",
            color = contentColor,
            fontSize = 16.sp,
        )
        Canvas(
            modifier = Modifier
                .weight(1f)
                .height(28.dp),
        ) {
            // Each bar plus its 0.6-bar gap takes 1.6 bar widths, so the 36 bars fill the width.
            // At 288 px, bars are 5 px with 3 px gaps.
            val barW = size.width / (bars.size * 1.6f)
            val gap = barW * 0.6f
            bars.forEachIndexed { i, h ->
                val x = i * (barW + gap)
                val barH = size.height * h
                // A bar is lit when its starting fraction is at or below progress. At progress 0
                // the first bar is already lit, and at 0.5 bars 0 through 18 are lit.
                val played = i.toFloat() / bars.size <= progress
                drawRoundRect(
                    color = if (played) waveColor else contentColor.copy(alpha = 0.35f),
                    topLeft = Offset(x, (size.height - barH) / 2f),
                    size = Size(barW, barH),
                    cornerRadius = CornerRadius(barW / 2f),
                )
            }
        }
        // Prefers the player's duration over the passed one. Integer division truncates, so 5900
        // ms shows 5″.
        val sec = ((if (playDurationMs > 0) playDurationMs else durationMs.toInt()) / 1000).coerceAtLeast(0)
        Text(
            text = "$sec″",
            color = contentColor.copy(alpha = 0.85f),
            fontSize = 12.sp,
        )
    }
}
