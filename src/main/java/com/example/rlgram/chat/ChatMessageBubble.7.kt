package com.example.rlgram.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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

// Stops playback when it is running, otherwise requests it.
private fun noteBubbleTogglePlay(
    playing: MutableState<Boolean>,
    expanded: MutableState<Boolean>
) {
    // Starting only expands the bubble. It never sets playing to true.
    if (playing.value) {
        playing.value = false
    } else {
        expanded.value = true
    }
}

private fun noteBubbleStop(playing: MutableState<Boolean>) {
    playing.value = false
}

private fun noteBubbleReset(
    playing: MutableState<Boolean>,
    expanded: MutableState<Boolean>
) {
    expanded.value = false
    playing.value = false
}

@Composable
private fun ChatVideoBubble(
    fileId: String,
    durationMs: Long,
    authToken: String,
    isMine: Boolean,
    crypto: MediaCryptoContext
) {
    val colorScheme = MaterialTheme.colorScheme
    val extra = RLGramTheme.extra
    val context = LocalContext.current
    // Keyed on fileId, so a new file clears the old thumbnail and video until loading fills them
    // again.
    val thumb = remember(fileId) { mutableStateOf<android.graphics.Bitmap?>(null) }
    val videoFile = remember(fileId) { mutableStateOf<File?>(null) }
    // Not keyed, so the open flag survives a change of fileId.
    val opened = remember { mutableStateOf(false) }

    // Restarts the load when the file, token or crypto context changes. The work runs off the main
    // thread.
    LaunchedEffect(fileId, authToken, crypto) {
        withContext(Dispatchers.IO) {
            loadChatVideo(context, authToken, fileId, crypto, videoFile, thumb)
        }
    }

    val bg = if (isMine) colorScheme.surfaceVariant else extra.bubbleOther
    // Integer division truncates toward zero, so 65999 ms shows as 65. A zero or negative duration
    // drops the number and leaves only the play sign.
    val durText = if (durationMs > 0) " ${durationMs / 1000L} \u0441" else ""

    Box(
        modifier = Modifier
            .widthIn(max = 220.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .clickable(onClick = { chatVideoBubbleOpen(opened) }, enabled = chatVideoBubbleFile(videoFile) != null),
        contentAlignment = Alignment.Center
    ) {
        // The spinner shows until a thumbnail is set.
        chatVideoBubbleThumb(thumb)?.let { img ->
            Image(
                bitmap = img.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth
            )
        } ?: run {
            CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 2.dp)
        }
        Text(
            "▶$durText",
            Modifier.align(Alignment.BottomEnd).padding(8.dp),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
    // The viewer needs both the open flag and a loaded file, which makes the `!!` below hold.
    if (chatVideoBubbleOpened(opened) && chatVideoBubbleFile(videoFile) != null) {
        FullScreenVideoViewer(chatVideoBubbleFile(videoFile)!!) { chatVideoBubbleClose(opened) }
    }
}
