/*
 * A pointer-input block, usable with Modifier.pointerInput, that calls onReply for the message
 * when a horizontal drag step is large enough.
 */
package com.example.rlgram.chat

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.rlgram.network.MessageDto

class SwipeReplyPointerHandler(
    private val swipeReplyEnabled: Boolean,
    private val onReply: ((MessageDto) -> Unit)?,
    private val message: MessageDto
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        scope.detectHorizontalDragGestures { change, dragAmount ->
            change.consume()
            // Each drag delta is checked on its own. A 50 px step fires, but ten 5 px steps never
            // do, and a fast drag can fire more than once.
            if (swipeReplyEnabled && dragAmount > 40f && onReply != null) {
                onReply(message)
            }
        }
    }
}
