/*
 * Holds two stored composable lambdas that draw white button labels in a row: a cancel caption and
 * a 28sp dot glyph for recording.
 */
package com.example.rlgram.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object VideoNoteRecordDialogComposables {
    /**
     * JvmField exposes each lambda as a static field on the object, so Java callers read it
     * without a getter.
     */
    @JvmField
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Отмена", color = androidx.compose.ui.graphics.Color.White)
    }

    @JvmField
    val recordButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            "●",
            fontSize = 28.sp,
            color = androidx.compose.ui.graphics.Color.White,
        )
    }
}
