/*
 * Shows a titled row of segments, one per ThemeMode entry, for picking the app's theme mode. The
 * caller owns the selection: this composable only highlights the entry equal to `selected` and
 * reports taps through `onSelected`, so the highlight changes only when the caller recomposes it
 * with a new value.
 */
package com.example.rlgram.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.rlgram.data.ThemeMode

@Composable
fun ThemeModeSelector(
  selected: ThemeMode,
  onSelected: (ThemeMode) -> Unit,
  modifier: Modifier = Modifier,
) {
  val extra = RLGramTheme.extra
  val scheme = MaterialTheme.colorScheme

  Column(
    modifier = modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Text(
      text = "Тема оформления",
      color = scheme.onSurface,
      fontWeight = FontWeight.SemiBold,
    )
    Text(
      text = "Светлая, тёмная или как в системе",
      modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
      color = extra.muted,
      fontSize = 12.sp,
    )
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // Segments come from ThemeMode.entries, but the `when` below has no else branch, so any new
      // constant also needs a label here or the code will not compile.
      ThemeMode.entries.forEach { mode ->
        val isSelected = mode == selected
        val label = when (mode) {
          ThemeMode.SYSTEM -> "Система"
          ThemeMode.DARK -> "Тёмная"
          ThemeMode.LIGHT -> "Светлая"
        }
        // Weight 1f splits the row width equally among the three segments. Clip comes before
        // background and clickable so the fill and the press ripple follow the rounded corners.
        // Padding comes last, so the whole padded area stays tappable.
        Text(
          text = label,
          modifier = Modifier
            .weight(1f)
            .clip(RoundedCornerShape(10.dp))
            .background(if (isSelected) scheme.primary else extra.card)
            .clickable { onSelected(mode) }
            .padding(horizontal = 4.dp, vertical = 10.dp),
          color = if (isSelected) scheme.onPrimary else scheme.onSurface,
          fontSize = 13.sp,
          fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
          textAlign = TextAlign.Center,
        )
      }
    }
  }
}
