/*
 * Renders a settings card of three swipe-gesture switches, each reading one flag of SwipeSettings
 * and reporting taps through its own callback. The state is hoisted: a switch moves only once the
 * caller passes back updated settings. The private row helper lays out a title and subtitle beside
 * a Switch tinted with the passed accent colour.
 */
package com.example.rlgram.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.rlgram.data.SwipeSettings
import com.example.rlgram.ui.theme.RLGramTheme

/**
 * Does not store or change settings itself, so a caller that ignores a callback leaves that switch
 * showing its old value.
 */
@Composable
fun SwipeSettingsSection(
    settings: SwipeSettings,
    accent: Color,
    onDialogArchiveChange: (Boolean) -> Unit,
    onDialogMarkReadChange: (Boolean) -> Unit,
    onMessageReplyChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    val cs = MaterialTheme.colorScheme
    val extra = RLGramTheme.extra

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(extra.card, RoundedCornerShape(14.dp))
            .padding(16.dp)
    ) {
        Text("Управление свайпами", color = cs.onSurface, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // The left-edge note is display text only, and nothing in this file limits where a swipe
        // may start.
        Text(
            "Левый край экрана (~24dp) зарезервирован под системный «назад»",
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
            color = extra.muted,
            fontSize = 11.sp
        )

        SwipeToggleRow(
            title = "Архив по свайпу",
            subtitle = "Влево → в архив",
            checked = settings.dialogArchive,
            accent = accent,
            onCheckedChange = onDialogArchiveChange
        )
        SwipeToggleRow(
            title = "Прочитано по свайпу",
            subtitle = "Вправо → отметить прочитанным",
            checked = settings.dialogMarkRead,
            accent = accent,
            onCheckedChange = onDialogMarkReadChange
        )
        // Passes enabled explicitly, but as true, the same as the default, so all three rows stay
        // interactive.
        SwipeToggleRow(
            title = "Ответ по свайпу",
            subtitle = "В чате — свайп вправо",
            checked = settings.messageReply,
            accent = accent,
            enabled = true,
            onCheckedChange = onMessageReplyChange
        )
    }
}

@Composable
private fun SwipeToggleRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    accent: Color,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit
) {
    val cs = MaterialTheme.colorScheme
    val extra = RLGramTheme.extra
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text all the width left after the switch, so long titles wrap
        // instead of pushing the switch off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = cs.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(subtitle, color = extra.muted, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
        }
        // Only the checked colours are overridden, a white thumb on the accent track, so the
        // unchecked and disabled looks keep the SwitchDefaults values.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = accent)
        )
    }
}
