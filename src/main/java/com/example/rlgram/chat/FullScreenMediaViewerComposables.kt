package com.example.rlgram.chat

import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable

/**
 * contentDescription gives screen readers a label, since the icon has no visible text. The white
 * tint reads only against a dark backdrop.
 */
internal object ComposableSingletonsFullScreenMediaViewerKt {
    @JvmField
    val lambda228088763App: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Filled.Close,
            contentDescription = "Закрыть",
            tint = androidx.compose.ui.graphics.Color.White,
        )
    }

    @JvmField
    val lambda1295151854App: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Filled.Close,
            contentDescription = "Закрыть",
            tint = androidx.compose.ui.graphics.Color.White,
        )
    }

    @JvmField
    val lambda383994530App: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Filled.Close,
            contentDescription = "Закрыть",
            tint = androidx.compose.ui.graphics.Color.White,
        )
    }
}
