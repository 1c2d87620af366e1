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
        // The cast throws if the item at index is not a PendingOutgoing. The placeholder has an
        // empty iv and a null recipient when otherUserId is zero or less. It prefers the reply
        // sender's nickname over the tag.
        val pending = items[index] as PendingOutgoing
        // Local placeholder message; the negative id is derived from the client id
        val msg = MessageDto(
            id = -pending.clientId.hashCode(),
            sender_id = currentUserId,
            recipient_id = otherUserId.takeIf { it > 0 },
            encrypted_content = pending.encryptedText,
            iv = "",
            conversation_id = conversationId,
            reply_to_message_id = pending.replyTo?.id,
            reply_to_text = pending.replyTo?.text,
            reply_to_sender_tag = pending.replyTo?.sender_nickname ?: pending.replyTo?.sender_tag
        )
        val failed = pending.failed
        // These two handlers take no inputs, so they are built once and reused across
        // recompositions.
        val onOpenFileMenu = remember { com.example.rlgram.chat.FileMessageTapHandler() }
        val onTriggerLongPress = remember { com.example.rlgram.chat.FileMessageLongPressHandler() }
        // Rebuilt whenever pending or another listed key changes, so the status refers to the
        // current entry.
        val onGetReplyStatus = remember(scope, pending, conversationId, otherUserId, isGroup, context) { com.example.rlgram.chat.PendingMessageStatusProvider(scope, pending, conversationId, otherUserId, context, pendingMessages, isGroup) }
        val onNavigateToProfile = remember(context, pending) { com.example.rlgram.chat.ProfileNavigationHandler(context, pending, pendingMessages) }
        ChatMessageBubble(msg, true, authToken, false, onOpenFileMenu, onTriggerLongPress, false, null, null, null, failed, onGetReplyStatus, onNavigateToProfile)
    }

}
