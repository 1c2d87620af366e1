package com.example.rlgram.chat

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.rlgram.ui.theme.RLGramTheme
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun ChatVideoNoteBubble(
    fileId: String,
    durationMs: Long,
    authToken: String,
    isMine: Boolean,
    crypto: MediaCryptoContext,
) {
    val extra = RLGramTheme.extra
    val context = LocalContext.current
    // All per-bubble state is keyed on fileId, so a recycled bubble showing another file starts
    // from a fresh loading state.
    val thumb = remember(fileId) { mutableStateOf<Bitmap?>(null) }
    val videoFile = remember(fileId) { mutableStateOf<File?>(null) }
    val playerShown = remember(fileId) { mutableStateOf(false) }
    val expanded = remember(fileId) { mutableStateOf(false) }
    val loading = remember(fileId) { mutableStateOf(true) }

    // A change of file, token or crypto context cancels the running load and starts a new one.
    LaunchedEffect(fileId, authToken, crypto) {
        loading.value = true
        withContext(Dispatchers.IO) {
            // The decrypting download is used only when crypto is enabled and a video key is
            // present. Otherwise the file is resolved as plain.
            val f = if (crypto.enabled && crypto.videoKey != null) {
                RLGramFileApi.resolvePlainVideoFileFromDownload(context, authToken, fileId, crypto.videoKey)
            } else {
                RLGramFileApi.resolvePlainVideoFile(context, authToken, fileId)
            }
            videoFile.value = f
            if (f != null) {
                // The retriever is released in finally, so a file that setDataSource rejects still
                // frees it. OPTION_CLOSEST_SYNC takes the sync frame nearest 0 µs, and a null
                // result leaves thumb null.
                thumb.value = MediaMetadataRetriever().run {
                    try {
                        setDataSource(f.absolutePath)
                        getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    } finally {
                        release()
                    }
                }
            }
            loading.value = false
        }
    }

    // Integer division truncates, so 1999 ms shows "1 с". Zero or negative durations show no
    // label.
    val durationText = if (durationMs > 0L) "${durationMs / 1000L} с" else ""
    // Taps are ignored until a file has resolved.
    val canPlay = videoFile.value != null

    Box(
        modifier = Modifier
            .size(180.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(enabled = canPlay) { onBubbleClick(playerShown, expanded) },
        contentAlignment = Alignment.Center,
    ) {
        // Branch order matters: the spinner wins over everything, and an open player wins over the
        // thumbnail.
        when {
            loading.value -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = extra.bubbleOtherText,
                    strokeWidth = 2.dp,
                )
            }
            playerShown.value && videoFile.value != null -> {
                CircularVideoPlayer(
                    file = videoFile.value!!,
                    modifier = Modifier.fillMaxSize(),
                    onClick = { onPlayerClick(playerShown) },
                )
            }
            thumb.value != null -> {
                Image(
                    bitmap = thumb.value!!.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0x44000000)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "▶",
                        color = Color.White,
                        fontSize = 36.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            else -> {
                Text("Кружок недоступен", color = extra.bubbleOtherText, fontSize = 12.sp)
            }
        }

        // The duration label is hidden while the video plays inline or in the expanded viewer.
        if (durationText.isNotEmpty() && !playerShown.value && !expanded.value) {
            Text(
                text = durationText,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 12.dp)
                    .background(Color(0x88000000), RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 12.sp,
            )
        }
    }

    // The viewer sits outside the circular Box, so its 180 dp size and circle clip do not apply to
    // it.
    if (expanded.value && videoFile.value != null) {
        ExpandedVideoNoteViewer(
            file = videoFile.value!!,
            onDismiss = { onExpandedDismiss(expanded, playerShown) },
        )
    }
}
