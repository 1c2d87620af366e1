package com.example.rlgram.chat

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.rlgram.ui.theme.RLGramTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun ChatImageBubble(
    fileId: String,
    authToken: String,
    isMine: Boolean,
    crypto: MediaCryptoContext,
) {
    val colors = MaterialTheme.colorScheme
    val extra = RLGramTheme.extra
    // State is keyed on fileId, so showing a different file starts again from the spinner with no
    // error.
    var bitmap by remember(fileId) { mutableStateOf<Bitmap?>(null) }
    var error by remember(fileId) { mutableStateOf(false) }
    var fullscreen by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Download and decrypt the image off the main thread
    LaunchedEffect(fileId, authToken, crypto) {
        withContext(Dispatchers.IO) {
            loadChatImage(context, authToken, fileId, crypto,
                onLoaded = { bitmap = it },
                onError = { error = true })
        }
    }
    val bg = if (isMine) colors.surfaceVariant else extra.bubbleOther
    // Clicking is enabled only once a bitmap exists, so fullscreen can't be opened while loading
    // or after an error.
    Box(
        modifier = Modifier
            .size(200.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .then(if (bitmap != null) Modifier.clickable { fullscreen = true } else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // Order matters: an error takes priority over a loaded bitmap, and the spinner shows only
        // while neither is set.
        when {
            error -> Text("Фото недоступно", color = extra.bubbleOtherText, fontSize = 13.sp)
            // A delegated local can't be smart-cast, so `!!` is needed even after the null check.
            bitmap != null -> Image(
                bitmap = bitmap!!.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            else -> CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 2.dp)
        }
    }
    // Both conditions are needed because fullscreen is not keyed on fileId and can outlive the
    // bitmap it was opened for.
    if (fullscreen && bitmap != null) {
        FullScreenImageViewer(bitmap = bitmap!!, onDismiss = { fullscreen = false })
    }
}
