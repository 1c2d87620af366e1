/*
 * Provides the building blocks for profile and settings screens: section titles, rounded group
 * containers, label and value rows, dividers, and icon rows with an action, a chevron or a switch.
 * A screen puts a title above a group and fills the group with rows, placing a divider between
 * each pair. Colours come from the Material colour scheme and from RLGramTheme.extra. The three
 * settings row variants all delegate to one private frame, which lays out the icon, text column
 * and trailing slot the same way.
 */
package com.example.rlgram.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.rlgram.ui.theme.RLGramTheme

/** Title sécondaire au-dessus d’un groupe (ex. paramètres profil). */
@Composable
fun ProfileSectionTitle(title: String, modifier: Modifier = Modifier) {
    val extra = RLGramTheme.extra
    Text(
        title.uppercase(),
        modifier = modifier.padding(bottom = 6.dp),
        color = extra.mutedDim,
        fontSize = 11.sp,
        letterSpacing = 0.6.sp
    )
}

/** Conteneur d’une section de paramètres profil (fond secondaire léger). */
@Composable
fun ProfileSectionGroup(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    // Clipping comes before the background, so the translucent fill is drawn inside the 12 dp
    // rounded corners.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(scheme.surfaceVariant.copy(alpha = 0.45f)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Content stacks from the top-left with no spacing of its own; rows supply their own
        // padding and dividers must be placed by the caller.
        content()
    }
}

/** Ligne de paramètre : libellé, valeur optionnelle, chevron par défaut sans valeur ni danger. */
@Composable
fun ProfileSectionRow(
    label: String,
    value: String? = null,
    danger: Boolean = false,
    showChevron: Boolean = value == null && !danger,
    onClick: (() -> Unit)? = null,
) {
    val scheme = MaterialTheme.colorScheme
    val extra = RLGramTheme.extra
    val labelColor = if (danger) scheme.error else scheme.onSurface
    // Clickable sits before the padding, so the padded area also receives touches. When onClick is
    // null, an empty Modifier is used and the row is not clickable.
    val rowModifier = Modifier
        .fillMaxWidth()
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
        .padding(horizontal = 14.dp, vertical = 13.dp)
    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = labelColor,
            fontSize = 14.sp
        )
        // A blank value counts as absent, but showChevron's default was computed from value ==
        // null. For example, value = "" gives showChevron = false, so the row shows neither a
        // value nor a chevron.
        if (value != null && value.isNotBlank()) {
            Text(value, color = extra.muted, fontSize = 13.sp)
        } else if (showChevron) {
            Text("›", color = extra.mutedDim, fontSize = 18.sp, fontWeight = FontWeight.Light)
        }
    }
}

/** Séparateur entre les lignes d’une section. */
@Composable
fun ProfileSectionDivider() {
    val scheme = MaterialTheme.colorScheme
    // The 14 dp start inset matches the rows' horizontal padding, so the 1 dp line starts under
    // the labels rather than at the group edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 14.dp)
            .height(1.dp)
            .background(scheme.outline.copy(alpha = 0.25f))
    )
}

/** Ligne d’action : icône optionnelle, titre et sous-titre. */
@Composable
fun SettingsActionRow(icon: ImageVector? = null, title: String, subtitle: String? = null, onClick: () -> Unit) {
    // The empty trailing slot leaves only the icon and text, with the whole row clickable.
    SettingsRowFrame(icon, title, subtitle, Modifier.clickable(onClick = onClick)) {}
}

/** Ligne qui ouvre un autre écran, avec un chevron. */
@Composable
fun SettingsNavRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    SettingsRowFrame(icon, title, subtitle, Modifier.clickable(onClick = onClick)) {
        Text("›", color = RLGramTheme.extra.mutedDim, fontSize = 18.sp, fontWeight = FontWeight.Light)
    }
}

/** Ligne avec un interrupteur. */
@Composable
fun SettingsToggleRow(icon: ImageVector, title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // No clickable modifier is passed here, so the state changes only through the Switch, not by
    // tapping the rest of the row.
    SettingsRowFrame(icon, title, subtitle, Modifier) { Switch(checked = checked, onCheckedChange = onCheckedChange) }
}

@Composable
private fun SettingsRowFrame(icon: ImageVector?, title: String, subtitle: String?, modifier: Modifier, trailing: @Composable () -> Unit) {
    val extra = RLGramTheme.extra
    // The caller's modifier is inserted between fillMaxWidth and padding, so a clickable passed in
    // covers the full padded row.
    Row(
        modifier = Modifier.fillMaxWidth().then(modifier).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) Icon(icon, contentDescription = null, tint = extra.muted, modifier = Modifier.padding(end = 12.dp))
        // Weight 1 makes the text column take all remaining width, pushing the trailing content to
        // the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp)
            // A null or blank subtitle omits the second line, and the row is centred on the title
            // alone.
            if (!subtitle.isNullOrBlank()) Text(subtitle, color = extra.muted, fontSize = 12.sp)
        }
        trailing()
    }
}
