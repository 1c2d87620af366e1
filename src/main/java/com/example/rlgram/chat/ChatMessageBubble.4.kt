package com.example.rlgram.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.rlgram.ui.theme.AccentPurple
import com.example.rlgram.ui.theme.RLGramTheme

// Profile card bubble: a tinted, clickable box with the user's name, an optional
// tag line and an "open" link.
@Composable
private fun ProfileCardBubble(userId: Int, nickname: String?, tag: String?, isMine: Boolean, groupPosition: BubbleGroupPosition, onClick: () -> Unit) {
    val containerColor = if (isMine) AccentPurple else RLGramTheme.extra.inputField
    val textColor = if (isMine) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
    // On the accent fill, secondary lines dim onPrimary by alpha instead of switching colour.
    val mutedColor = if (isMine) MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.8f) else RLGramTheme.extra.muted
    // Clip comes before background and clickable so the fill and ripple keep the rounded corners;
    // padding comes after clickable so the padded area is tappable too.
    Box(
        Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(containerColor)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        Column {
            Text("👤 Профиль", color = mutedColor, fontSize = 11.sp)
            // ifBlank turns an empty or whitespace-only nickname into null, so the "Пользователь"
            // placeholder covers blank as well as missing names.
            Text(
                nickname?.ifBlank { null } ?: "Пользователь",
                color = textColor,
                fontWeight = FontWeight.SemiBold
            )
            // The "@" is prepended here, so tag is expected without it; a blank tag hides the
            // line.
            if (!tag.isNullOrBlank()) {
                Text(
                    "@$tag",
                    color = if (isMine) MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.85f) else RLGramTheme.extra.muted,
                    fontSize = 12.sp
                )
            }
            Text(
                "Открыть →",
                color = if (isMine) MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f) else AccentPurple,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
    }
}
