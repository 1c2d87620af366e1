/*
 * Turns a DialogItemDto into the arguments DialogListRow needs: it picks an avatar, formats the
 * time and preview text, and builds remembered click and menu callbacks.
 */
package com.example.rlgram.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.rlgram.ChatTarget
import com.example.rlgram.chat.MessagePreview
import com.example.rlgram.network.DialogItemDto

@Composable
internal fun DialogRowContent(
    name: String,
    dialog: DialogItemDto,
    authToken: String,
    onDialogClick: (ChatTarget) -> Unit,
    target: ChatTarget,
    decoyMode: Boolean,
    showMenu: MutableState<Boolean>,
) {
    // Private chats fall back to the stored avatar file when no avatar URL is set
    val avatarUrl = if (!dialog.isGroup) {
        // Only the last path segment is kept, so avatar_path "u/7/pic.jpg" becomes
        // "/users/avatar/file/pic.jpg".
        dialog.avatar_url
            ?: dialog.avatar_path?.let { rawPath ->
                "/users/avatar/file/${rawPath.substringAfterLast('/')}"
            }
    } else {
        // Groups use avatar_url alone, which may stay null.
        dialog.avatar_url
    }
    val createdLabel = MessagePreview.formatDialogTime(dialog.created_at)
    val lastMessageText = MessagePreview.fromStoredText(
        dialog.last_message ?: "",
        dialog.peer_id,
        dialog.conversationId(),
        dialog.isGroup,
    )
    // Private chats always pass 0 members.
    val memberCount = if (dialog.isGroup) dialog.member_count else 0
    // Keyed on onDialogClick and target, so the row gets the same lambda until either changes.
    val rowClick: () -> Unit = remember(onDialogClick, target) {
        { onDialogClick(target) }
    }
    val menuAction: (() -> Unit)? =
        if (!decoyMode) remember(showMenu) {
            { showMenu.value = true }
        } else {
            // Decoy mode passes no menu opener at all.
            null
        }

    DialogListRow(
        name,
        dialog.isGroup,
        avatarUrl,
        authToken,
        createdLabel,
        lastMessageText,
        dialog.unread_count,
        dialog.pinned,
        dialog.muted,
        dialog.peer_is_premium,
        dialog.peer_premium_badge_style,
        memberCount,
        rowClick,
        menuAction,
    )
}
