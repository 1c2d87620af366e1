/*
 * Draws a 44 dp mic or video icon that switches the recording mode on tap and records while it is
 * held down. A tap while not recording calls onModeToggle. A long press starts recording through
 * onStartRecording, and lifting or cancelling the drag calls onStopRecording. The caller owns mode
 * and isRecording and must pass updated values back, so the icon and tint follow the current
 * state.
 */
package com.example.rlgram.chat

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.example.rlgram.ui.theme.RLGramTheme
import com.example.rlgram.ui.theme.RecordRed

@Composable
fun MediaRecordButton(
    mode: RecordMode,
    isRecording: Boolean,
    onModeToggle: () -> Unit,
    onStartRecording: () -> Unit,
    onStopRecording: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val extra = RLGramTheme.extra
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        IconButton(
            onClick = {
                if (!isRecording) onModeToggle()
            },
            modifier = Modifier
                .size(44.dp)
                .pointerInput(isRecording) {
                    // Keyed on isRecording, so the tap detector restarts whenever that flag
                    // changes; while recording is on, taps do nothing.
                    detectTapGestures(
                        onTap = {
                            if (!isRecording) onModeToggle()
                        },
                    )
                }
                .pointerInput(Unit) {
                    // Recording starts only after a long press, and finger movement is then
                    // consumed so parent containers don't scroll; both a normal lift and a
                    // cancellation call onStopRecording, so a started recording gets a stop call
                    // either way.
                    detectDragGesturesAfterLongPress(
                        onDragStart = {
                            onStartRecording()
                        },
                        onDragEnd = {
                            onStopRecording()
                        },
                        onDragCancel = {
                            onStopRecording()
                        },
                        onDrag = { change, _ ->
                            change.consume()
                        },
                    )
                },
        ) {
            Icon(
                imageVector = if (mode == RecordMode.Voice) Icons.Filled.Mic else Icons.Filled.Videocam,
                contentDescription = if (mode == RecordMode.Voice) "Голос" else "Кружок",
                tint = when {
                    // Red marks an active recording; otherwise the theme's muted colour is used.
                    isRecording -> RecordRed
                    else -> extra.muted
                },
            )
        }
    }
}
