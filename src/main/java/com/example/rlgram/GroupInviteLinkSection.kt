/*
 * Builds the Compose UI for a group invite link, plus small helpers for leaving the group and
 * hiding a sheet. InviteLinkSection shows the link built from the base and code states and copies
 * it to the system clipboard. On refresh it asks the server through RetrofitClient for a new
 * invite token and writes it into state holders owned by the caller. The helpers only set flags or
 * launch the removal coroutine, so progress and visibility live in the caller's MutableState
 * objects.
 */
package com.example.rlgram

import com.example.rlgram.network.GroupMemberDto
import com.example.rlgram.network.RetrofitClient
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.rlgram.ui.theme.RLGramExtraColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Invite link, with buttons to copy it and to refresh it.
@Composable
private fun InviteLinkSection(
    colors: RLGramExtraColors,
    inviteLinkBase: MutableState<String?>,
    inviteLinkCode: MutableState<String?>,
    context: Context,
    scope: CoroutineScope,
    token: String,
    groupId: Int,
    currentUser: String,
    copied: MutableState<Boolean>,
    inviteRefreshing: MutableState<Boolean>,
    inviteError: MutableState<String?>,
    inviteRetries: MutableState<Int>,
    inviteSelfMember: MutableState<GroupMemberDto?>,
    inviteRefreshedAt: MutableState<Long>,
    leaveRequested: MutableState<Boolean>,
    leaving: MutableState<Boolean>,
    leaveError: MutableState<String?>,
    showJoinDialog: MutableState<Boolean>,
    joining: MutableState<Boolean>,
    joinError: MutableState<String?>,
    exitAnimating: MutableState<Boolean>
) {
    // Recomputed on each recomposition, so a refreshed code shows up here once the states change.
    val link = inviteLink(inviteLinkBase, inviteLinkCode)
    Text(
        text = link,
        fontSize = 13.sp,
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.card, RoundedCornerShape(10.dp))
            .padding(12.dp)
    )
    Row {
        TextButton(
            onClick = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("invite", inviteLink(inviteLinkBase, inviteLinkCode)))
                copied.value = true
            }
        ) {
            // The label stays on the copied text until a refresh response arrives, which resets
            // copied.
            Text(if (copied.value) "Скопировано" else "Копировать")
        }
        TextButton(
            onClick = {
                scope.launch {
                    // A new invite token replaces the code; the copied mark is cleared.
                    inviteRefreshing.value = true
                    // runCatching turns thrown network errors into the failure branch. A null body
                    // leaves the code as it is, though copied is still cleared.
                    runCatching { RetrofitClient.api.regenerateGroupInvite(token, groupId).body() }
                        .onSuccess { body -> body?.get("invite_token")?.let { inviteLinkCode.value = it }; copied.value = false }
                        .onFailure { inviteError.value = "Нет соединения" }
                    // Runs after either branch, so the refreshing flag drops on success and
                    // failure alike.
                    inviteRefreshing.value = false
                }
            }
        ) {
            Text("Обновить")
        }
    }
}

private fun requestLeave(leaveRequested: MutableState<Boolean>) {
    // Only raises the flag; nothing is sent to the server here.
    leaveRequested.value = true
}

private fun launchGroupRequest(scope: CoroutineScope, groupId: Int, token: String, userId: Int, onDone: () -> Unit) {
    // Returns at once; onDone is handed to removeSelfAndDelete together with the ids and token.
    scope.launch {
        removeSelfAndDelete(userId, token, groupId, onDone)
    }
}

@Composable
private fun RowScope.LeaveGroupLabel(error: ColorScheme) {
    Text("Выйти из группы", color = error.error)
}

// Hides the sheet only while nothing is in progress.
private fun hideSheetIfIdle(busy: MutableState<Boolean>, sheetVisible: MutableState<Boolean>) {
    // When busy, the call does nothing, so the sheet stays visible until another call finds it
    // idle.
    if (!busy.value) sheetVisible.value = false
}
