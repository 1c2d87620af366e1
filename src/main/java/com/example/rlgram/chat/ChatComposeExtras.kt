/*
 * Draws four stateless chat composables: a reply preview above the input field, a red recording
 * strip, a quoted-reply block inside a message bubble, and a forwarded-message label. Each takes
 * plain strings and flags from the caller and keeps no state of its own. Colours come from
 * RLGramTheme.extra, MaterialTheme and the fixed AccentPurple and RecordRed. The bubble pieces
 * switch palettes on isMine, using white tints on the sender's own bubbles and purple or theme
 * colours otherwise.
 */
package com.example.rlgram.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.rlgram.ui.theme.RLGramTheme
import com.example.rlgram.ui.theme.AccentPurple
import com.example.rlgram.ui.theme.RecordRed

/**
 * Only onDismiss reports back to the caller, so clearing the reply state is left to whoever owns
 * it.
 */
@Composable
fun ReplyComposeBar(
    author: String,
    preview: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val extra = RLGramTheme.extra
    val colorScheme = MaterialTheme.colorScheme
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(extra.inputBar)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The outer end padding comes before size, so the purple stripe stays exactly 3 by 36 dp
        // with a 10 dp gap after it.
        Box(
            modifier = Modifier
                .padding(end = 10.dp)
                .size(width = 3.dp, height = 36.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(AccentPurple)
        )
        // Weight 1f makes the text column take all width left over, which pins the dismiss button
        // to the far end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "В ответ $author",
                color = AccentPurple,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = preview,
                color = extra.muted,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        TextButton(onClick = onDismiss) {
            Text("✕", color = extra.muted)
        }
    }
}

/**
 * Shows only what it is given; the elapsed text is shown as passed, so the caller must format and
 * refresh it.
 */
@Composable
fun RecordingInputBar(
    label: String,
    elapsed: String,
    modifier: Modifier = Modifier
) {
    val extra = RLGramTheme.extra
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(RecordRed.copy(alpha = 0.12f))
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // RoundedCornerShape(50) means 50 percent corners, which turns the 10 dp square into a
        // circle.
        Box(
            modifier = Modifier
                .size(10.dp)
                .clip(RoundedCornerShape(50))
                .background(RecordRed)
        )
        Text(
            text = label,
            modifier = Modifier.padding(start = 10.dp),
            color = RecordRed,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        // Weight 1f stretches the elapsed text, pushing the muted hint to the right edge.
        Text(
            text = elapsed,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp),
            color = RecordRed,
            fontSize = 14.sp
        )
        Text(
            text = "Отпустите →",
            color = extra.muted,
            fontSize = 12.sp
        )
    }
}

@Composable
fun BubbleReplyQuote(
    author: String,
    preview: String,
    isMine: Boolean,
    modifier: Modifier = Modifier
) {
    val colorScheme = MaterialTheme.colorScheme
    val extra = RLGramTheme.extra
    // For isMine, the author and stripe use 0.95 alpha white, and the preview uses 0.75 white so
    // it reads as secondary.
    val authorColor = if (isMine) Color.White.copy(alpha = 0.95f) else AccentPurple
    val textColor = if (isMine) Color.White.copy(alpha = 0.92f) else colorScheme.onSurface
    val previewColor = if (isMine) Color.White.copy(alpha = 0.75f) else extra.muted
    // Modifier order matters: the 4 dp bottom padding comes before clip and background, so it
    // stays an untinted gap. The 8 by 6 dp padding comes after them, so it sits inside the rounded
    // tint.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(
                if (isMine) Color.Black.copy(alpha = 0.18f)
                else AccentPurple.copy(alpha = 0.12f)
            )
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier
                .padding(end = 8.dp)
                .size(width = 3.dp, height = 32.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(authorColor)
        )
        Column {
            Text(
                author,
                color = authorColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
            Text(
                preview,
                color = previewColor,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
fun BubbleForwardedHeader(
    author: String?,
    hidden: Boolean,
    isMine: Boolean,
    modifier: Modifier = Modifier
) {
    // Uses the same white-or-purple rule as the reply quote, so both headers match on one bubble.
    val color = if (isMine) Color.White.copy(alpha = 0.9f) else AccentPurple
    // The original author is only named when not hidden and known
    val label = when {
        // Hidden is checked first, so hidden=true with author "X" still gives the generic label.
        hidden -> "Пересланное сообщение"
        !author.isNullOrBlank() -> "Переслано от $author"
        else -> "Пересланное сообщение"
    }
    Text(
        text = label,
        modifier = modifier.padding(start = 2.dp, bottom = 4.dp),
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
}
