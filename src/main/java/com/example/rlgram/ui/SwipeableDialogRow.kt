/*
 * Renders a list row whose content can be dragged sideways to reveal an action panel on either
 * side, and runs that side's callback when the row is released far enough. The drag handler writes
 * a target offset into a remembered float state. A spring animation follows that target, and the
 * content box is shifted by the animated value over the panels beneath it. Each release or cancel
 * sets the target back to zero, so the row springs home after every swipe, whether or not an
 * action fired.
 */
package com.example.rlgram.ui

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Unarchive
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.rlgram.ui.theme.RLGramTheme
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A side's panel and its gesture direction exist only when that side has both a label and a
 * callback. edgeGuardPx is a distance in pixels from the content's left edge. Drags that begin
 * inside it never move the row.
 */
@Composable
fun SwipeableDialogRow(
    enabled: Boolean,
    startActionLabel: String?,
    endActionLabel: String?,
    onSwipeToStart: (() -> Unit)?,
    onSwipeToEnd: (() -> Unit)?,
    edgeGuardPx: Float,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val density = LocalDensity.current
    // Because threshold (112dp) exceeds maxReveal (96dp), the release check uses maxReveal. At
    // density 2 that is min(224, 192) = 192px, so the row must be dragged to its full clamp to
    // fire.
    val threshold = with(density) { 112.dp.toPx() }
    val maxReveal = with(density) { 96.dp.toPx() }
    // Until the drag has travelled this far in total, a resting row stays put. This lets small
    // horizontal wobbles pass through to the content.
    val activationDistance = with(density) { 18.dp.toPx() }
    val layerColor = RLGramTheme.extra.scaffold
    val archiveAction = Color(0xFF78909C)
    val readAction = Color(0xFF4CAF50)
    // This is the raw target offset in pixels, kept within [-maxReveal, maxReveal]. Positive
    // values push the content right and expose the start panel. Negative values push it left and
    // expose the end panel.
    val offsetX = remember { mutableFloatStateOf(0f) }
    // Every change to the target, including the reset to zero, is animated with a bouncy spring
    // rather than applied at once.
    val animatedOffset by animateFloatAsState(
        targetValue = offsetX.floatValue,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow),
        label = "dialogSwipe"
    )

    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // matchParentSize gives the panel row exactly the content's size, so the panels are as
        // tall as the row they sit under.
        Row(
            modifier = Modifier.matchParentSize(),
            verticalAlignment = Alignment.Top
        ) {
            if (startActionLabel != null && onSwipeToStart != null) {
                Box(
                    modifier = Modifier
                        .width(96.dp)
                        .fillMaxHeight()
                        .background(readAction),
                    contentAlignment = Alignment.Center
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = when {
                                // The icon is picked by substrings in the label. Any label
                                // matching neither substring falls back to the first icon.
                                startActionLabel.contains("прочит", ignoreCase = true) -> Icons.Filled.Done
                                startActionLabel.contains("вернуть", ignoreCase = true) -> Icons.Filled.Unarchive
                                else -> Icons.Filled.Done
                            },
                            contentDescription = null,
                            modifier = Modifier.width(18.dp),
                            tint = Color.White
                        )
                        Text(
                            text = startActionLabel,
                            modifier = Modifier.padding(start = 4.dp),
                            color = Color.White,
                            fontSize = 11.sp
                        )
                    }
                }
            }

            // This weighted spacer pushes the end panel to the right edge even when no start panel
            // is present.
            Box(modifier = Modifier.weight(1f))

            if (endActionLabel != null && onSwipeToEnd != null) {
                Box(
                    modifier = Modifier
                        .width(96.dp)
                        .fillMaxHeight()
                        .background(archiveAction),
                    contentAlignment = Alignment.Center
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = when {
                                // This works like the start panel: the label's substrings pick the
                                // icon, and the first icon is the fallback.
                                endActionLabel.contains("архив", ignoreCase = true) -> Icons.Filled.Archive
                                endActionLabel.contains("вернуть", ignoreCase = true) -> Icons.Filled.Unarchive
                                else -> Icons.Filled.Archive
                            },
                            contentDescription = null,
                            modifier = Modifier.width(18.dp),
                            tint = Color.White
                        )
                        Text(
                            text = endActionLabel,
                            modifier = Modifier.padding(start = 4.dp),
                            color = Color.White,
                            fontSize = 11.sp
                        )
                    }
                }
            }
        }

        // The gesture block below outlives recompositions, so it calls the latest callbacks through
        // these rather than the ones it started with.
        val latestOnSwipeToStart by rememberUpdatedState(onSwipeToStart)
        val latestOnSwipeToEnd by rememberUpdatedState(onSwipeToEnd)
        // When the row is disabled or has no callbacks, no drag handling is attached at all.
        val contentDrag = if (enabled && (onSwipeToStart != null || onSwipeToEnd != null)) {
            // The gesture restarts only when a label or the edge guard changes. Callback changes
            // reach it through the updated-state values above.
            Modifier.pointerInput(startActionLabel, endActionLabel, edgeGuardPx) {
                var activated = false
                // dragTotal only decides when the activation distance has been crossed. The drag
                // that crosses it is the first one added to the offset; earlier movement is
                // dropped. At density 2, the first 36px of drag do not move the row.
                var dragTotal = 0f
                detectHorizontalDragGestures(
                    onDragStart = { offset ->
                        // Drags that start inside the left edge guard are ignored
                        activated = offset.x >= edgeGuardPx
                        dragTotal = 0f
                    },
                    onHorizontalDrag = { change, dragAmount ->
                        if (!activated) return@detectHorizontalDragGestures
                        dragTotal += dragAmount
                        if (abs(dragTotal) < activationDistance && offsetX.floatValue == 0f) return@detectHorizontalDragGestures
                        val candidate = (offsetX.floatValue + dragAmount).coerceIn(-maxReveal, maxReveal)
                        if ((candidate > 0f && latestOnSwipeToStart == null) || (candidate < 0f && latestOnSwipeToEnd == null)) {
                            // A step that would expose a side with no callback is neither applied
                            // nor consumed, so the row cannot be dragged that way.
                            return@detectHorizontalDragGestures
                        }
                        offsetX.floatValue = candidate
                        change.consume()
                    },
                    onDragEnd = {
                        if (!activated) return@detectHorizontalDragGestures
                        // The offset never exceeds maxReveal, so the trigger distance is capped by it
                        val trigger = minOf(threshold, maxReveal)
                        when {
                            // Reaching the left clamp fires the end action. The target then
                            // resets, so the content springs back after the callback.
                            offsetX.floatValue <= -trigger && latestOnSwipeToEnd != null -> {
                                latestOnSwipeToEnd?.invoke()
                                offsetX.floatValue = 0f
                            }
                            // Reaching the right clamp fires the start action in the same way.
                            offsetX.floatValue >= trigger && latestOnSwipeToStart != null -> {
                                latestOnSwipeToStart?.invoke()
                                offsetX.floatValue = 0f
                            }
                            else -> offsetX.floatValue = 0f
                        }
                    },
                    onDragCancel = {
                        offsetX.floatValue = 0f
                    }
                )
            }
        } else {
            // A plain Modifier leaves the content's own input untouched.
            Modifier
        }

        // This box is drawn after the panel row, so it sits on top. Its background covers the
        // panels until the animated offset moves it aside.
        Box(
            modifier = Modifier
                .offset { IntOffset(animatedOffset.roundToInt(), 0) }
                .fillMaxWidth()
                .background(layerColor)
                .then(contentDrag),
            contentAlignment = Alignment.TopStart
        ) {
            // The content is placed inside the shifted box, so it moves with the row during a
            // drag.
            content()
        }
    }
}
