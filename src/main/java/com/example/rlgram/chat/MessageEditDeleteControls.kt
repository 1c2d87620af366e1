/*
 * Compose controls for editing and deleting a chat message. State is shared through MutableState
 * holders owned by the caller: showMenu, editText, deleteError and isDeleteDialogOpen. The confirm
 * and delete buttons start their network action on the IO dispatcher. Each action reads
 * SessionTokenHolder.authorization only when its coroutine runs, and reports the changed message
 * id as a string through onMessageChanged. The close and cancel controls only flip a visibility
 * flag.
 */
package com.example.rlgram.chat

import com.example.rlgram.network.SessionTokenHolder
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.rlgram.network.MessageDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each edit is written back to state, and the field always shows the state's value.
 */
@Composable
fun EditTextField(state: MutableState<String>) = TextField(
    value = state.value,
    onValueChange = { state.value = it
    }
)

// Скрывает меню и отправляет правку в фоне.
@Composable
private fun ConfirmButton(
    scope: CoroutineScope,
    conversationId: String,
    dmPeerUserId: Int?,
    currentEditingMessageId: Int?,
    isGroup: Boolean,
    message: MessageDto,
    onMessageChanged: (messageId: String) -> Unit,
    showMenu: MutableState<Boolean>,
    editText: MutableState<String>
) {
    // The lambda is rebuilt only when a keyed value changes. The state holders are captured as
    // objects, so later changes to their values are seen without a rebuild.
    val onConfirm: () -> Unit =
        remember(scope, conversationId, dmPeerUserId, currentEditingMessageId, isGroup, message, onMessageChanged) {
            {
                // The menu is hidden before the coroutine starts, so it closes at once whatever
                // the edit's outcome.
                showMenu.value = false
                scope.launch(Dispatchers.IO) {
                    // A non-numeric conversationId gives null here, e.g. "42" passes 42 but "abc"
                    // passes null. The editText holder itself is passed, not its current string.
                    editMessageAction(
                        SessionTokenHolder.authorization,
                        message,
                        dmPeerUserId,
                        conversationId.toIntOrNull(),
                        isGroup,
                        editText = editText,
                        onMessageUpdated = { onMessageChanged(it.id.toString()) })
                }
            }
        }

    // The button is clickable but has no content of its own.
    TextButton(onClick = onConfirm) {
    }
}

@Composable
private fun CloseMenuButton(showMenu: MutableState<Boolean>) {
    // The lambda is the positional onClick argument.
    TextButton({ showMenu.value = false }) {}
}

// --- Предупреждение в диалоге удаления ---

@Composable
private fun DeleteWarning(
    deleteError: MutableState<String?>,
    colorScheme: ColorScheme,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Сообщение будет удалено навсегда."
        )

        // The error line appears only while deleteError is non-null. DeleteMessageButton resets it
        // to null before each attempt.
        deleteError.value?.let { error ->
            Text(
                text = error,
                modifier = Modifier.padding(top = 8.dp),
                color = colorScheme.error,
                fontSize = 13.sp
            )
        }
    }
}

// Сбрасывает ошибку и удаляет сообщение в фоне.
@Composable
private fun DeleteMessageButton(
    scope: CoroutineScope,
    conversationId: String,
    userAccessHash: String,
    message: MessageDto,
    context: Context,
    onMessageChanged: (messageId: String) -> Unit,
    deleteError: MutableState<String?>,
    isDeleteDialogOpen: MutableState<Boolean>,
) {
    val confirmDelete: () -> Unit =
        remember(scope, conversationId, userAccessHash, message, context, onMessageChanged) {
            {
                // Clearing first keeps an earlier failure from showing while the new attempt runs.
                deleteError.value = null
                scope.launch(Dispatchers.IO) {
                    // Both the dialog flag and the error holder go to deleteMessageAction. The
                    // deleted id it reports is turned into a string.
                    deleteMessageAction(
                        SessionTokenHolder.authorization,
                        message,
                        null,
                        context,
                        isDeleteDialogOpen,
                    deleteError,
                        onMessageDeleted = { onMessageChanged(it.toString()) },
                    )

                }
            }
        }
    TextButton(onClick = confirmDelete) {
    }
}

@Composable
private fun CancelDeleteButton(isDeleteDialogOpen: MutableState<Boolean>) {
    TextButton(onClick = { isDeleteDialogOpen.value = false }) {
    }
}

/**
 * Has the same effect as CancelDeleteButton's click, but is callable outside composition.
 */
private fun hideDeleteDialog(isDeleteDialogOpen: MutableState<Boolean>) {
    isDeleteDialogOpen.value = false
}

