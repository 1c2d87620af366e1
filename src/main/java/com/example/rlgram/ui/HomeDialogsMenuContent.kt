package com.example.rlgram.ui

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.rlgram.network.DialogItemDto
import com.example.rlgram.network.MutePinRequest
import com.example.rlgram.network.RetrofitClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Menu content of a dialog row: the first item differs by showArchived, pin and delete are shown
 * in both states.
 */
internal class HomeDialogsMenuContent(
    private val showMenu: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val authToken: String,
    private val dialog: DialogItemDto,
    private val showArchived: MutableState<Boolean>,
    private val refreshGeneration: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        // Each branch remembers its own click action, so flipping showArchived builds the other
        // branch's action instead of reusing this one. The action is rebuilt when showMenu, scope,
        // authToken or dialog changes; refreshGeneration is not among the compared values.
        if (showArchived.value) {
            val onClick = remember(showMenu, scope, authToken, dialog) {
                UnarchiveDialogClick(scope, showMenu, authToken, dialog, refreshGeneration)
            }
            DropdownMenuItem(unarchiveMenuText, onClick)
        } else {
            val onClick = remember(showMenu, scope, authToken, dialog) {
                ArchiveDialogClick(scope, showMenu, authToken, dialog, refreshGeneration)
            }
            DropdownMenuItem(archiveMenuText, onClick)
        }
        // The new state is the opposite of the pinned flag in the current snapshot. A thrown call
        // is dropped silently, and the list reloads only when the server accepted the change.
        DropdownMenuItem(text = { Text(if (dialog.pinned) "Открепить" else "Закрепить") }, onClick = {
            showMenu.value = false
            scope.launch {
                runCatching {
                    RetrofitClient.api.pinConversation(authToken, dialog.conversationId(), MutePinRequest(pinned = !dialog.pinned))
                }.onSuccess { if (it.isSuccessful) bumpRefreshGeneration(refreshGeneration) }
            }
        })
        // Shown in both states.
        val onDelete = remember(showMenu, scope, dialog, authToken) {
            DeleteDialogClick(scope, showMenu, dialog, authToken, refreshGeneration)
        }
        DropdownMenuItem(deleteMenuText, onDelete)
    }
}
