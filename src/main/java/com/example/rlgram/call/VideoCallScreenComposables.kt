/*
 * Reusable composable lambdas for call screen buttons: a white end-call icon, a white checkmark
 * for accepting and a white decline icon.
 */
package com.example.rlgram.call

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object VideoCallScreenComposables {
    internal val endCallIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.CallEnd,
            "Завершить",
            Modifier.size(32.dp),
            Color.White
        )
    }

    /**
     * A text checkmark rather than an icon, sized in sp so it scales with the user's font setting.
     */
    internal val acceptCheckmark: @Composable () -> Unit = {
        Text(
            "✓",
            color = Color.White,
            fontSize = 28.sp
        )
    }

    /**
     * Reuses the end-call glyph with its own content description and no explicit size, so it takes
     * Icon's default size.
     */
    internal val declineIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.CallEnd,
            "Отклонить",
            tint = Color.White
        )
    }
}
