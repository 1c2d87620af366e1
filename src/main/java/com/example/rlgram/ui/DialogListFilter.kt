/*
 * Declares three dialog-list filters and a chip composable that shows a text label, draws its
 * selected state and forwards taps.
 */
package com.example.rlgram.ui

import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The quick filters above the dialog list. */
enum class DialogListFilter { ALL, UNREAD, GROUPS }

@Composable
internal fun DialogFilterChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // The chip keeps no state of its own, so it only looks selected once the caller changes
    // selected in response to onClick.
    FilterChip(selected = selected, onClick = onClick, label = { Text(text) })
}
