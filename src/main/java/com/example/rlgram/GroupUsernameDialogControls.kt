/*
 * Builds the controls of a dialog for editing a group's public @username: a filtered input with an
 * error line, a save button that sends the name to the server and a cancel button, plus a plain
 * title field and a flag-clearing helper. The controls share caller-owned MutableState holders.
 * editUserName holds the text, nameError the message under the field, savingName the in-flight
 * flag that disables both buttons, and showEditName the dialog's visibility. Typing clears
 * nameError, and saving sets it from the server's reply.
 */
package com.example.rlgram

import com.example.rlgram.network.GroupSlugRequest
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.SessionTokenHolder
import com.example.rlgram.network.parseApiError
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.rlgram.ui.theme.RLGramExtraColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun GroupUsernameField(
    colors: RLGramExtraColors,
    editUserName: MutableState<String>,
    nameError: MutableState<String?>,
    cs: ColorScheme
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "3–32 символа: латиница, цифры, _",
            color = colors.muted,
            fontSize = 13.sp
        )
        Spacer(Modifier.height(8.dp))
        // Lowercasing runs before filtering, so uppercase Latin letters survive, while other
        // characters are dropped; for example "Ab-C9" becomes "abc9".
        OutlinedTextField(
            value = editUserName.value,
            onValueChange = { raw: String ->
                // Keep only lowercase Latin letters, ASCII digits and underscores, at most 32 characters
                val filtered: String = raw
                    .lowercase()
                    .filter { ch: Char -> ch in 'a'..'z' || ch in '0'..'9' || ch == '_' }
                    .take(32)
                editUserName.value = filtered
                nameError.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Групповой @username") },
            singleLine = true
        )
        // The error line is shown only while nameError is non-null, and any edit resets it, so a
        // stale server message vanishes as soon as the user types.
        nameError.value?.let { err: String ->
            Text(
                err,
                modifier = Modifier.padding(top = 8.dp),
                color = cs.error,
                fontSize = 13.sp
            )
        }
    }
}

@Composable
internal fun SaveGroupUsernameButton(
    scope: CoroutineScope,
    conversationId: String,
    selfStableUserId: Int,
    peerId: String,
    savingName: MutableState<Boolean>,
    editUserName: MutableState<String>,
    nameError: MutableState<String?>,
    groupTitle: MutableState<Any?>,
    groupWallpaperId: MutableState<Any?>,
    linkedDiscussion: MutableState<Any?>,
    adminSigns: MutableState<Any?>,
    editTitle: MutableState<Any?>,
    editSigns: MutableState<Any?>,
    editOpenDiscussion: MutableState<Any?>,
    editDiscussionId: MutableState<Any?>,
    relinkTarget: MutableState<Any?>,
    showRelink: MutableState<Any?>,
    adminUsers: MutableState<Any?>,
    members: MutableState<Any?>,
    isCreator: MutableState<Any?>,
    amAdmin: MutableState<Any?>
) {
    // Both buttons read savingName, so neither can be pressed while a request is running.
    val enabled: Boolean = !savingName.value
    TextButton(
        onClick = {
            if (editUserName.value.length < 3) {
                nameError.value = "Минимум 3 символа"
            } else {
                scope.launch {
                    // The username is the group's public slug; a refusal shows the server's text.
                    savingName.value = true
                    // runCatching turns any thrown exception, including a conversationId that does
                    // not parse as Int, into a null response.
                    val response = runCatching {
                        RetrofitClient.api.updateGroupSlug(SessionTokenHolder.authorization, conversationId.toInt(), GroupSlugRequest(editUserName.value))
                    }.getOrNull()
                    // On success the error is cleared; otherwise parseApiError's text is shown,
                    // falling back to "Нет соединения" when it yields null.
                    nameError.value = if (response?.isSuccessful == true) null else parseApiError(response?.errorBody()) ?: "Нет соединения"
                    // Reset after both success and failure, because exceptions were caught above.
                    savingName.value = false
                }
            }
        },
        enabled = enabled
    ) {
        Text(if (savingName.value) "…" else "Сохранить")
    }
}

@Composable
internal fun CancelGroupUsernameButton(savingName: MutableState<Boolean>, showEditName: MutableState<Boolean>) {
    val enabled: Boolean = !savingName.value
    TextButton(
        onClick = { showEditName.value = false },
        enabled = enabled
    ) {
        Text("Отмена")
    }
}

/**
 * Hides whichever dialog the given visibility flag controls.
 */
internal fun dismissDialog(state: MutableState<Boolean>) {
    state.value = false
}

/**
 * Unlike the username field, stores any text unchanged and shows no label.
 */
@Composable
internal fun GroupTitleField(editName: MutableState<String>) {
    OutlinedTextField(
        value = editName.value,
        onValueChange = { editName.value = it },
        singleLine = true
    )
}
