/*
 * Builds one dialog row for a list index. It derives a chat target from the item, decides which
 * swipe actions apply, and wraps the row content in a swipeable container. Each swipe callback is
 * an action object holding the scope, token, item and refresh counter. Outside decoy mode a
 * dropdown menu is attached, and it opens through the expanded flag that the row content receives.
 */
package com.example.rlgram.ui

import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.example.rlgram.ChatTarget
import com.example.rlgram.network.DialogItemDto
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one dialog row with its swipe actions and, outside decoy mode, a long-press menu. Item
 * state is read from the shared states on each composition.
 */
internal class HomeDialogsScreenItemContent(
    private val items: List<DialogItemDto>,
    private val decoyMode: Boolean,
    private val scope: CoroutineScope,
    private val authToken: String,
    private val edgeGuardPx: Float,
    private val swipeSettings: androidx.compose.runtime.State<com.example.rlgram.data.SwipeSettings>,
    private val showArchived: MutableState<Boolean>,
    private val refreshGeneration: MutableIntState,
    private val onDialogClick: (ChatTarget) -> Unit,
) {
    @Composable
    operator fun invoke(index: Int) {
        val dto = items[index]
        // Keyed by conversation id, so the open-menu flag resets when this index now shows a
        // different dialog.
        val menuExpanded = remember(dto.conversationId()) { mutableStateOf(false) }
        // A missing type falls back to "dm" and a missing peer id falls back to 0.
        val target =
            ChatTarget(
                conversationId = dto.conversationId(),
                type = (dto.type ?: "dm"),
                title = dto.displayName(),
                peerUserId = (dto.peer_id ?: 0),
                isSecret = dto.is_secret,
                disappearSeconds = dto.disappear_seconds,
            )
        // Swipe actions are only offered outside decoy mode and depend on the current list (archived or not).
        val showArchive = !decoyMode && swipeSettings.value.dialogArchive && !showArchived.value
        val showUnarchive = !decoyMode && swipeSettings.value.dialogArchive && showArchived.value
        // Mark-read also needs unread messages, so an item with unread_count 0 gets no mark-read
        // swipe even when the setting is on.
        val showMarkRead = !decoyMode && swipeSettings.value.dialogMarkRead && !showArchived.value && dto.unread_count > 0
        val hasSwipeActions = showArchive || showUnarchive || showMarkRead
        // Mark-read and unarchive never hold together, because one needs the main list and the
        // other needs the archived list, so the start side has at most one action.
        val startLabel = when {
            showMarkRead -> "Прочит."
            showUnarchive -> "Вернуть"
            else -> null
        }
        val endLabel = if (showArchive) "Архив" else null
        // Each action is remembered per scope, token and item, so the same callback object
        // survives recompositions until one of these changes.
        val startAction: (() -> Unit)? = when {
            showMarkRead -> remember(scope, authToken, dto) {
                MarkDialogReadAction(scope, authToken, dto, refreshGeneration)
            }
            showUnarchive -> remember(scope, authToken, dto) {
                UnarchiveDialogAction(scope, authToken, dto, refreshGeneration)
            }
            else -> null
        }
        val endAction: (() -> Unit)? = when {
            showArchive -> remember(scope, authToken, dto) {
                ArchiveDialogAction(scope, authToken, dto, refreshGeneration)
            }
            else -> null
        }
        // With no action available the row is disabled, and its labels and callbacks are all null.
        SwipeableDialogRow(
            enabled = hasSwipeActions,
            startActionLabel = startLabel,
            endActionLabel = endLabel,
            onSwipeToStart = startAction,
            onSwipeToEnd = endAction,
            edgeGuardPx = edgeGuardPx,
        ) {
            DialogRowContent(
                name = dto.displayName(),
                dialog = dto,
                authToken = authToken,
                onDialogClick = onDialogClick,
                target = target,
                decoyMode = decoyMode,
                showMenu = menuExpanded,
            )
        }
        if (!decoyMode) {
            DropdownMenu(
                expanded = menuExpanded.value,
                onDismissRequest = {
                    menuExpanded.value = false
                },
            ) {
                // The menu content object is built anew on each composition and invoked at once to
                // emit the menu items.
                HomeDialogsMenuContent(menuExpanded, scope, authToken, dto, showArchived, refreshGeneration)()
            }
        }
    }
}
