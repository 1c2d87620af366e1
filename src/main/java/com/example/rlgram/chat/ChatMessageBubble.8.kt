package com.example.rlgram.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.rlgram.ui.theme.RLGramTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Attachment bubble: a tap starts loading the file once; further taps are ignored while it runs.
@Composable
private fun ChatAttachmentBubble(
    fileId: String,
    displayName: String,
    authToken: String,
    isMine: Boolean,
    crypto: MediaCryptoContext,
) {
    val extra = RLGramTheme.extra
    val context = LocalContext.current
    // This scope is cancelled when the bubble leaves composition, which also cancels a load still
    // in progress.
    val scope = rememberCoroutineScope()
    // Kept across recompositions only; a bubble that leaves and re-enters composition starts
    // unlocked.
    val loading = remember { mutableStateOf(false) }
    val bg = if (isMine) extra.bubbleMine else extra.bubbleOther
    val fg = if (isMine) extra.bubbleMineText else extra.bubbleOtherText
    TextButton(
        onClick = {
            if (loading.value) return@TextButton
            loading.value = true
            scope.launch(Dispatchers.IO) {
                // The load runs on the IO dispatcher. Nothing here sets loading back to false, so
                // the bubble stays locked unless loadAttachment clears it.
                loadAttachment(context, authToken, fileId, crypto, displayName, loading)
            }
        },
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) { Text("\uD83D\uDCCE $displayName", color = fg, fontSize = 14.sp, maxLines = 2) }
}
