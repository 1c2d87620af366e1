/*
 * Supplies the buttons and text fields for the create-chat, create-group and add-friend dialogs.
 * Each piece reads and writes MutableState owned by the caller, so dialog visibility, typed text
 * and error messages live outside these functions. The create-group and add-friend buttons launch
 * a network request in the caller's coroutine scope using the shared session authorization. Only
 * on success do they report the new id through a callback, hide the dialog and clear the field; a
 * failure leaves the dialog open.
 */
package com.example.rlgram.ui

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.example.rlgram.network.CreateGroupRequest
import com.example.rlgram.network.EnsureDmRequest
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.SessionTokenHolder
import com.example.rlgram.network.parseApiError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Composable buttons and text fields used by the HomeDialogsScreen dialogs, plus
// their click, dismiss and text-change handlers.

@Composable
internal fun CreateChatCancelButton(showCreateChatDialog: MutableState<Boolean>) {
    // Only hides the dialog; whatever chat name was entered stays in the caller's state.
    TextButton(
        onClick = {
            showCreateChatDialog.value = false
        },
    ) {
        Text(
            text = stringResource(id = com.example.rlgram.R.string.chat_name_dialog_cancel),
        )
    }
}

/**
 * Hides the group dialog without touching groupName, so reopening it shows the earlier text.
 */
internal fun dismissCreateGroupDialog(showCreateGroupDialog: MutableState<Boolean>) {
    showCreateGroupDialog.value = false
}

@Composable
internal fun GroupNameField(groupName: MutableState<String>) {
    val value = groupName.value
    OutlinedTextField(
        value = value,
        onValueChange = { groupName.value = it.take(64) },
        label = { Text(text = stringResource(id = com.example.rlgram.R.string.member_management_dialog_group_name_hint)) },
        singleLine = true,
    )
}

@Composable
internal fun CreateGroupButton(
    coroutineScope: CoroutineScope,
    myUserId: String,
    onGroupCreated: (String) -> Unit,
    groupName: MutableState<String>,
    showCreateGroupDialog: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            val name = groupName.value.trim()
            // Group names shorter than two characters are ignored
            if (name.length < 2) return@TextButton
            coroutineScope.launch {
                // The creator (the signed-in user) is the only initial member of the new group.
                val groupId = runCatching {
                    // A thrown exception, or a missing body, conversation or id, all become null.
                    // The dialog then stays open with the name intact and no message shown.
                    RetrofitClient.api.createGroup(SessionTokenHolder.authorization, CreateGroupRequest(name)).body()?.conversation?.conversationId?.toString()
                }.getOrNull()
                if (groupId != null) {
                    // The callback runs before the dialog is hidden and the field is cleared.
                    onGroupCreated(groupId)
                    showCreateGroupDialog.value = false
                    groupName.value = ""
                }
            }
        },
    ) {
        Text(text = stringResource(id = com.example.rlgram.R.string.member_management_dialog_create))
    }
}

@Composable
internal fun CreateGroupCancelButton(showCreateGroupDialog: MutableState<Boolean>) {
    TextButton(
        onClick = {
            showCreateGroupDialog.value = false
        },
    ) {
        Text(text = stringResource(id = com.example.rlgram.R.string.chat_name_dialog_cancel))
    }
}

internal fun dismissAddFriendDialog(showAddFriendDialog: MutableState<Boolean>) {
    showAddFriendDialog.value = false
}

@Composable
internal fun FriendIdField(friendName: MutableState<String>) {
    val value = friendName.value
    OutlinedTextField(
        value = value,
        onValueChange = { friendName.value = it.trim() },
        label = { Text(text = stringResource(id = com.example.rlgram.R.string.friend_dialog_id_label)) },
        singleLine = true,
    )
}

@Composable
internal fun AddFriendButton(
    coroutineScope: CoroutineScope,
    myUserId: String,
    onFriendAdded: (String) -> Unit,
    friendName: MutableState<String>,
    showAddFriendDialog: MutableState<Boolean>,
    friendErrorMessage: MutableState<String?>,
) {
    TextButton(
        onClick = {
            if (friendName.value.isBlank()) return@TextButton
            coroutineScope.launch {
                val friendId = friendName.value
                // A friend is a direct conversation with that user id.
                val error = runCatching {
                    // toInt throws for text such as "abc" or a number beyond Int range.
                    // runCatching turns that, or any network exception, into the fixed fallback
                    // message.
                    val response = RetrofitClient.api.ensureDmConversation(SessionTokenHolder.authorization, EnsureDmRequest(friendId.toInt()))
                    // A non-success response shows the server's parsed error text, or the fixed
                    // message when parseApiError returns null.
                    if (response.isSuccessful) null else parseApiError(response.errorBody()) ?: "Пользователь не найден"
                }.getOrElse { "Пользователь не найден" }
                if (error == null) {
                    onFriendAdded(friendId)
                    showAddFriendDialog.value = false
                    friendName.value = ""
                    // Success clears any earlier error so it is not shown the next time the dialog
                    // opens.
                    friendErrorMessage.value = null
                } else {
                    // On failure the dialog stays open with the typed id, and the message is
                    // shown.
                    friendErrorMessage.value = error
                }
            }
        },
    ) {
        Text(text = stringResource(id = com.example.rlgram.R.string.friend_dialog_add_action))
    }
}

@Composable
internal fun AddFriendCancelButton(showAddFriendDialog: MutableState<Boolean>) {
    // Dismissing leaves friendName and friendErrorMessage unchanged.
    TextButton(
        onClick = {
            showAddFriendDialog.value = false
        },
    ) {
        Text(text = stringResource(id = com.example.rlgram.R.string.chat_name_dialog_cancel))
    }
}

