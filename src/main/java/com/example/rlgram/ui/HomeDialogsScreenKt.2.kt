package com.example.rlgram.ui

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Composable buttons and text fields used by the HomeDialogsScreen dialogs, plus
// their click, dismiss and text-change handlers.

@Composable
internal fun homeDialogsScreenLambda133Lambda104(showCreateChatDialog: MutableState<Boolean>) {
    TextButton(
        onClick = {
            homeDialogsScreenLambda18(showCreateChatDialog, false)
        },
    ) {
        Text(
            text = stringResource(id = com.example.rlgram.R.string.chat_name_dialog_cancel),
        )
    }
}

/**
 * Dismissing the create-group dialog only hides it and keeps the typed name.
 */
internal fun homeDialogsScreenLambda133Lambda112Lambda111(showCreateGroupDialog: MutableState<Boolean>) {
    homeDialogsScreenLambda30(showCreateGroupDialog, false)
}

@Composable
internal fun homeDialogsScreenLambda133Lambda121(groupName: MutableState<String>) {
    val value = homeDialogsScreenLambda35(groupName)
    // Pasted or typed text is cut to its first 64 characters, so a longer name is silently
    // shortened rather than rejected.
    OutlinedTextField(
        value = value,
        onValueChange = { homeDialogsScreenLambda36(groupName, it.take(64)) },
        label = { Text(text = stringResource(id = com.example.rlgram.R.string.member_management_dialog_group_name_hint)) },
        singleLine = true,
    )
}

@Composable
internal fun homeDialogsScreenLambda133Lambda115(
    coroutineScope: CoroutineScope,
    myUserId: String,
    onGroupCreated: (String) -> Unit,
    groupName: MutableState<String>,
    showCreateGroupDialog: MutableState<Boolean>,
) {
    // Trimming runs before the length check, so "  a " counts as one character and is ignored.
    TextButton(
        onClick = {
            val name = homeDialogsScreenLambda35(groupName).trim()
            // Group names shorter than two characters are ignored
            if (name.length < 2) return@TextButton
            coroutineScope.launch {
                // The creator is the only initial member of the new group.
                val groupId =
                    GroupChatsRepository.createGroupChat(
                        name = name,
                        creatorUserId = myUserId,
                        memberIds = listOf(myUserId),
                    )
                // A null id leaves the dialog open with the typed name kept and shows no message.
                if (groupId != null) {
                    onGroupCreated(groupId)
                    // The dialog closes and the name resets only after a successful create, so
                    // reopening starts empty.
                    showCreateGroupDialog.value = false
                    homeDialogsScreenLambda36(groupName, "")
                }
            }
        },
    ) {
        Text(text = stringResource(id = com.example.rlgram.R.string.member_management_dialog_create))
    }
}

@Composable
internal fun homeDialogsScreenLambda133Lambda118(showCreateGroupDialog: MutableState<Boolean>) {
    TextButton(
        onClick = {
            homeDialogsScreenLambda30(showCreateGroupDialog, false)
        },
    ) {
        Text(text = stringResource(id = com.example.rlgram.R.string.chat_name_dialog_cancel))
    }
}

internal fun homeDialogsScreenLambda133Lambda123Lambda122(showAddFriendDialog: MutableState<Boolean>) {
    homeDialogsScreenLambda33(showAddFriendDialog, false)
}

@Composable
internal fun homeDialogsScreenLambda133Lambda132(friendName: MutableState<String>) {
    val value = homeDialogsScreenLambda38(friendName)
    // Trimming on every change means a space typed at either end is dropped at once, so the field
    // never holds leading or trailing whitespace.
    OutlinedTextField(
        value = value,
        onValueChange = { homeDialogsScreenLambda39(friendName, it.trim()) },
        label = { Text(text = stringResource(id = com.example.rlgram.R.string.friend_dialog_id_label)) },
        singleLine = true,
    )
}

@Composable
internal fun homeDialogsScreenLambda133Lambda126(
    coroutineScope: CoroutineScope,
    myUserId: String,
    onFriendAdded: (String) -> Unit,
    friendName: MutableState<String>,
    showAddFriendDialog: MutableState<Boolean>,
    friendErrorMessage: MutableState<String?>,
) {
    // A blank id never starts a request.
    TextButton(
        onClick = {
            if (homeDialogsScreenLambda38(friendName).isBlank()) return@TextButton
            coroutineScope.launch {
                val friendId = homeDialogsScreenLambda38(friendName)
                val error = FriendsRepository.addFriend(userId = myUserId, friendId = friendId)
                // A null result means success: the dialog closes, the field clears and any earlier
                // error is removed.
                if (error == null) {
                    onFriendAdded(friendId)
                    showAddFriendDialog.value = false
                    homeDialogsScreenLambda39(friendName, "")
                    friendErrorMessage.value = null
                } else {
                    // On failure the dialog and typed id stay, so the user can correct and retry.
                    friendErrorMessage.value = error
                }
            }
        },
    ) {
        Text(text = stringResource(id = com.example.rlgram.R.string.friend_dialog_add_action))
    }
}

@Composable
internal fun homeDialogsScreenLambda133Lambda129(showAddFriendDialog: MutableState<Boolean>) {
    TextButton(
        onClick = {
            homeDialogsScreenLambda33(showAddFriendDialog, false)
        },
    ) {
        Text(text = stringResource(id = com.example.rlgram.R.string.chat_name_dialog_cancel))
    }
}
