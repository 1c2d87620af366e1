/*
 * Holds Compose helpers for a dialog list screen, where Boolean MutableState flags control
 * dialogs, the archive view and a user picker. All flag access goes through readItemFlag and
 * writeItemFlag. Composable pieces draw the join and archive button contents, one lazy list item
 * per dialog and a column of user buttons. Picking a user hides the picker first and then runs
 * openUserAction in the given coroutine scope.
 */
package com.example.rlgram.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.rlgram.ChatTarget
import com.example.rlgram.data.SwipeSettings
import com.example.rlgram.network.DialogItemDto
import com.example.rlgram.network.UserDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Only sets the flag to true, so calling it on a flag that is already open changes nothing.
 */
internal fun openPrimaryDialog(state: MutableState<Boolean>) {
    writeItemFlag(state, true)
}

/**
 * Does the same write as openPrimaryDialog; only the state passed in differs.
 */
internal fun openSecondaryDialog(state: MutableState<Boolean>) {
    writeItemFlag(state, true)
}

@Composable
internal fun RowScope.JoinButtonContent(scheme: ColorScheme) {
    Text("\u0412\u0441\u0442\u0443\u043f\u0438\u0442\u044c", color = scheme.onBackground, fontSize = 13.sp)
}

// Switches between the archived and the active dialog lists.
internal fun toggleArchive(state: MutableState<Boolean>) {
    // Reads the current value and writes its negation, so true becomes false and false becomes
    // true.
    writeItemFlag(state, !readItemFlag(state))
}

@Composable
internal fun RowScope.ArchiveButtonContent(scheme: ColorScheme, state: MutableState<Boolean>) {
    // The null content description leaves the icon unlabeled for accessibility, so the text beside
    // it carries the meaning.
    Icon(Icons.Filled.Archive, null, Modifier.size(16.dp), tint = scheme.onBackground)
    Spacer(Modifier.width(4.dp))
    // While the archive is shown, the button leads back to the active dialogs.
    val label = if (readItemFlag(state)) "\u0410\u043a\u0442\u0438\u0432\u043d\u044b\u0435"
    else "\u0410\u0440\u0445\u0438\u0432"
    Text(label, color = scheme.onBackground, fontSize = 13.sp)
}

internal fun incrementCounter(state: MutableIntState) {
    bumpRefreshGeneration(state)
}

/**
 * Adds one lazy item per dialog, with the flags, counter and callbacks passed through to each
 * item.
 */
internal fun LazyListScope.dialogItems(
    dialogs: List<DialogItemDto>,
    flag: Boolean,
    scope: CoroutineScope,
    token: String,
    offset: Float,
    state: State<SwipeSettings>,
    flagState: MutableState<Boolean>,
    counter: MutableIntState,
    onAction: (ChatTarget) -> Unit
) {
    // Keys come from conversationId, which lets items keep their state across reorders; Compose
    // requires these keys to be unique within the list. Each item's content is built from the
    // whole list and then called with its index.
    itemsIndexed(dialogs, key = { _, dialog -> dialog.conversationId() }) { index, _ ->
        HomeDialogsScreenItemContent(dialogs, flag, scope, token, offset, state, flagState, counter, onAction)(index)
    }
}

/**
 * When called during composition, reading value subscribes the caller, so a later write recomposes
 * it.
 */
internal fun readItemFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeItemFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun dismissUserPicker(state: MutableState<Boolean>) {
    writeItemFlag(state, false)
}

@Composable
internal fun UserPickerColumn(
    users: MutableState<List<UserDto>>,
    scope: CoroutineScope,
    token: String,
    onAction: (ChatTarget) -> Unit,
    pickerVisible: MutableState<Boolean>,
    resultState: MutableState<in String>,
    scheme: ColorScheme
) {
    Column {
        for (user in users.value) {
            // The click lambda is rebuilt only when the scope, token, callback or user changes.
            val onClick = remember(scope, token, onAction, user) {
                {
                    // The picker is hidden before the chat is opened, so it closes at once instead
                    // of waiting for openUserAction.
                    writeItemFlag(pickerVisible, false)
                    scope.launch {
                        openUserAction(user, token, onAction, resultState)
                    }
                    // scope.launch returns a Job, so Unit keeps the lambda's type as the () ->
                    // Unit that TextButton expects.
                    Unit
                }
            }
            TextButton(onClick) {
                // The label is the display name, then a space, "@" and the display tag.
                Text(user.displayName() + " @" + user.displayTag(), color = scheme.onBackground)
            }
        }
    }
}
