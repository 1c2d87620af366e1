/*
 * Draws one row of the chat list, chosen by its index into the timeline items. Date separators
 * become a small centred label. Messages become a bubble whose top gap depends on its group
 * position, with an optional tint. The class holds the screen's shared states and passes them on
 * to the bubble's callback objects, so the call site only supplies the list scope and an index.
 */
package com.example.rlgram

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.rlgram.chat.BubbleGroupPosition
import com.example.rlgram.chat.ChatMessageBubble
import com.example.rlgram.chat.ChatTimelineItem
import com.example.rlgram.data.SwipeSettings
import com.example.rlgram.network.DialogItemDto
import com.example.rlgram.network.MessageDto
import com.example.rlgram.ui.theme.RLGramExtraColors

import kotlinx.coroutines.CoroutineScope

/**
 * messages, replyTo, forwardMessage and forwardDialogs are not read here; they are only passed on
 * to the callback objects built for each bubble.
 */
internal class ChatScreenItemContent(
    private val items: List<ChatTimelineItem>,
    private val currentUserId: Int,
    private val colorScheme: ColorScheme,
    private val extraColors: RLGramExtraColors,
    private val highlightMessageId: MutableState<Int?>,
    private val otherUserId: Int,
    private val authToken: String,
    private val isGroup: Boolean,
    private val conversationId: Int,
    private val scope: CoroutineScope,
    private val onUserProfileClick: (Int) -> Unit,
    private val swipeSettings: State<SwipeSettings>,
    private val messages: MutableState<List<MessageDto>>,
    private val replyTo: MutableState<MessageDto?>,
    private val forwardMessage: MutableState<MessageDto?>,
    private val forwardDialogs: MutableState<List<DialogItemDto>>,
) {
    /**
     * index must lie within items, since List.get throws IndexOutOfBoundsException otherwise.
     */
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        when (val item = items[index]) {
            is ChatTimelineItem.DateSeparator -> {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = item.label,
                        modifier = Modifier
                            .background(extraColors.inputField, RoundedCornerShape(8.dp))
                            .padding(horizontal = 10.dp, vertical = 3.dp),
                        color = extraColors.mutedDim,
                        fontSize = 11.sp,
                    )
                }
            }

            is ChatTimelineItem.Message -> {
                val message = item.message
                // This flag decides isMine and also gates canModify below.
                val isOwn = message.sender_id == currentUserId
                // A run of three messages gets 6.dp above the FIRST one and 1.dp above each later
                // one, so bubbles in a group sit tight. A SINGLE message gets 6.dp.
                val top = when (item.groupPosition) {
                    BubbleGroupPosition.FIRST, BubbleGroupPosition.SINGLE -> 6.dp
                    else -> 1.dp
                }
                // Reading the state here makes this row recompose when the highlighted id changes.
                // Since message.id is compared as a number, a null value matches no message.
                val highlightId = highlightMessageId.value
                val rowModifier = Modifier
                    .padding(top = top)
                    .then(
                        if (highlightId == message.id) {
                            // Applied after padding, so the 18% primary tint covers only the area
                            // below the top gap.
                            Modifier.background(
                                colorScheme.primary.copy(alpha = 0.18f),
                                RoundedCornerShape(12.dp),
                            )
                        } else {
                            // The empty Modifier leaves the chain unchanged when the message is
                            // not highlighted.
                            Modifier
                        },
                    )
                Box(modifier = rowModifier, contentAlignment = Alignment.TopStart) {
                    // The keyless remember calls build their action objects once per row and keep
                    // the states given at that time. dmPeerUserId is non-null only in a non-group
                    // chat with a positive otherUserId. swipeSettings is read each composition, so
                    // a settings change updates swipe-to-reply.
                    ChatMessageBubble(
                        message = message,
                        isMine = isOwn,
                        authToken = authToken,
                        // Only own messages with a positive id qualify
                        canModify = isOwn && message.id > 0,
                        onMessageUpdated = remember { ReplaceMessageAction(messages) },
                        onMessageDeleted = remember { RemoveMessageByIdAction(messages) },
                        isGroup = isGroup,
                        dmPeerUserId = otherUserId.takeIf { !isGroup && it > 0 },
                        conversationId = conversationId,
                        groupPosition = item.groupPosition,
                        onReply = remember { SetReplyToAction(replyTo) },
                        onForward = remember(scope, authToken, conversationId) {
                            // The handler is rebuilt only when scope, authToken or conversationId
                            // change. forwardMessage and forwardDialogs are not keys, so it keeps
                            // the state objects captured at creation.
                            ForwardMessageHandler(
                                scope = scope,
                                forwardMessage = forwardMessage,
                                authToken = authToken,
                                conversationId = conversationId,
                                forwardDialogs = forwardDialogs,
                            )
                        },
                        swipeReplyEnabled = swipeSettings.value.messageReply,
                        onProfileClick = onUserProfileClick,
                    )
                }
            }
        }
    }
}
