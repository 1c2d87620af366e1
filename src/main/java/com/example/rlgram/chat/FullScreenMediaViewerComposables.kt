/*
 * Holds one close-icon lambda for each media viewer, and all three draw the same white Close icon.
 * Each is a val, so the same lambda instance is passed on every call. @JvmField exposes each one
 * as a plain static field instead of a getter.
 */
package com.example.rlgram.chat

import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable

/**
 * contentDescription gives screen readers a label, since the icon has no visible text. The white
 * tint reads only against a dark backdrop.
 */
internal object FullScreenMediaViewerComposables {
    @JvmField
    val imageCloseIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Filled.Close,
            contentDescription = "Закрыть",
            tint = androidx.compose.ui.graphics.Color.White,
        )
    }

    @JvmField
    val videoCloseIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Filled.Close,
            contentDescription = "Закрыть",
            tint = androidx.compose.ui.graphics.Color.White,
        )
    }

    @JvmField
    val videoNoteCloseIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Filled.Close,
            contentDescription = "Закрыть",
            tint = androidx.compose.ui.graphics.Color.White,
        )
    }
}
