package com.example.rlgram

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.rlgram.chat.ChatMessageBubble
import com.example.rlgram.network.MessageDto
import kotlinx.coroutines.CoroutineScope

class PendingMessageItem(
    private val items: List<Any>,
    private val currentUserId: Int,
    private val otherUserId: Int,
    private val conversationId: Int,
    private val authToken: String,
    private val scope: CoroutineScope,
    private val isGroup: Boolean,
    private val context: Context,
    private val pendingMessages: MutableState<List<PendingOutgoing>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The cast throws if the item at index is not a PendingOutgoing. The placeholder has a
        // null recipient when otherUserId is zero or less. It prefers the reply
        // sender's nickname over the tag.
        val pending = items[index] as PendingOutgoing
        // Local placeholder message; the id, always negative, is derived from the client id. It
        // carries the plain preview, since the bubble can't decrypt without the chat's ids.
        val msg = MessageDto(
            id = -(pending.clientId.hashCode() and Int.MAX_VALUE) - 1,
            sender_id = currentUserId,
            receiver_id = otherUserId.takeIf { it > 0 },
            text = pending.plainPreview,
            created_at = "",
            conversation_id = conversationId,
            reply_to_message_id = pending.replyTo?.id,
            reply_text = pending.replyTo?.text,
            reply_nickname = pending.replyTo?.sender_nickname ?: pending.replyTo?.sender_tag
        )
        val failed = pending.failed
        // These two handlers take no inputs, so they are built once and reused across
        // recompositions.
        val onMessageUpdated = remember { NoOpMessageHandler }
        val onMessageDeleted = remember { NoOpIntHandler }
        // Rebuilt whenever pending or another listed key changes, so the retry refers to the
        // current entry.
        val onRetryPending = remember(scope, pending, conversationId, otherUserId, isGroup, context) { EnqueuePendingAction(scope, pending, conversationId, otherUserId, context, pendingMessages, isGroup) }
        val onDeletePending = remember(context, pending) { RemovePendingAction(context, pending, pendingMessages) }
        ChatMessageBubble(msg, true, authToken, false, onMessageUpdated, onMessageDeleted, false, null, null, com.example.rlgram.chat.BubbleGroupPosition.SINGLE, failed, onRetryPending, onDeletePending)
    }

}
