/*
 * Sends member removals and admin transfers for a group to the server, and draws the member list
 * with per-row controls. The two launchers check a shared dialog flag and, when it is set, request
 * removal of the member held in selectedMember. The row composable instead acts directly on the
 * member of its own row. Every request goes through RetrofitClient.api with the authorization
 * value from SessionTokenHolder and the group id parsed with toInt, so groupId must be a decimal
 * integer string. State holders are only read here; none of these functions write to them.
 */
package com.example.rlgram

import com.example.rlgram.network.GroupTransferAdminRequest
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.SessionTokenHolder
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.rlgram.network.GroupMemberDto
import com.example.rlgram.ui.ProfileSectionDivider
import com.example.rlgram.ui.UserAvatar
import com.example.rlgram.ui.UsernameWithPremiumBadge
import com.example.rlgram.ui.theme.AccentPurple
import kotlinx.coroutines.launch

// Member-list helpers for the group info screen: the launchers for confirmed member actions
// and the composable that draws each member row.

private fun launchRemoveMember(
    scope: kotlinx.coroutines.CoroutineScope,
    showDialog: MutableState<Boolean>,
    groupId: String,
    index: Int,
    currentUserLogin: String,
    currentRole: MutableState<String>,
    isSaving: MutableState<Boolean>,
    errorText: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    memberSearch: MutableState<String>,
    selectedMember: MutableState<GroupMemberDto?>,
    pendingAction: MutableState<GroupInfoPendingAction?>,
    showLeaveDialog: MutableState<Boolean>,
    groupName: MutableState<String>,
    groupDescription: MutableState<String>,
    isRefreshing: MutableState<Boolean>,
    snackbarMessage: MutableState<String?>,
    inviteCode: MutableState<String?>,
    confirmed: Boolean
) {
    // The flag is the only gate: when it is false the call returns without sending anything.
    if (!showDialog.value) return
    scope.launch {
        // With no member selected, the let block is skipped and no request goes out. The member is
        // read inside the coroutine, so it is whichever member is selected when the coroutine
        // runs, not when the launcher was called.
        selectedMember.value?.let { RetrofitClient.api.removeGroupMember(SessionTokenHolder.authorization, groupId.toInt(), it.id) }
    }
}

/**
 * Uses the same gate and the same target as launchRemoveMember, and sends the same removal
 * request.
 */
private fun launchBanMember(
    scope: kotlinx.coroutines.CoroutineScope,
    showDialog: MutableState<Boolean>,
    groupId: String,
    index: Int,
    currentUserLogin: String,
    currentRole: MutableState<String>,
    isSaving: MutableState<Boolean>,
    errorText: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    memberSearch: MutableState<String>,
    selectedMember: MutableState<GroupMemberDto?>,
    pendingAction: MutableState<GroupInfoPendingAction?>,
    showLeaveDialog: MutableState<Boolean>,
    groupName: MutableState<String>,
    groupDescription: MutableState<String>,
    isRefreshing: MutableState<Boolean>,
    snackbarMessage: MutableState<String?>,
    inviteCode: MutableState<String?>,
    confirmed: Boolean
) {
    if (!showDialog.value) return
    scope.launch {
        // The server has no ban: a banned member is removed from the group.
        selectedMember.value?.let { RetrofitClient.api.removeGroupMember(SessionTokenHolder.authorization, groupId.toInt(), it.id) }
    }
}

// ======================== КОМПОНЕНТ УЧАСТНИКОВ ========================
@Composable
private fun groupMemberItems(
    members: MutableState<List<GroupMemberDto>>,
    groupId: String,
    scope: kotlinx.coroutines.CoroutineScope,
    index: Int,
    currentUserLogin: String,
    currentRole: MutableState<String>,
    isSaving: MutableState<Boolean>,
    errorText: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    memberSearch: MutableState<String>,
    selectedMember: MutableState<GroupMemberDto?>,
    pendingAction: MutableState<GroupInfoPendingAction?>,
    showLeaveDialog: MutableState<Boolean>,
    groupName: MutableState<String>,
    groupDescription: MutableState<String>,
    isRefreshing: MutableState<Boolean>,
    snackbarMessage: MutableState<String?>,
    inviteCode: MutableState<String?>,
    colorScheme: ColorScheme
) {
            // Rows are emitted in list order with no key, so values remembered below are tied to a
            // row's position. The keys passed to remember refresh them when a different member
            // lands at that position.
            for (m in members.value) {
            // Uses the nickname when it has non-whitespace text, else the login, else an empty
            // string. For example, nickname "  " with login "user1" shows "user1", and both null
            // shows "".
            val name = m.nickname?.takeIf { it.isNotBlank() } ?: m.login ?: ""
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                UserAvatar(
                    username = name,
                    avatarUrl = m.avatarUrl,
                    modifier = Modifier.size(36.dp),
                    authToken = SessionTokenHolder.authorization
                )
                // weight(1f) gives the name column the leftover width, which keeps the buttons at
                // the right edge.
                Column(
                    Modifier
                        .weight(1f)
                        .padding(horizontal = 10.dp)
                ) {
                    UsernameWithPremiumBadge(
                        name,
                        isPremium = m.isPremium,
                        badgeStyle = m.premiumBadgeStyle,
                        nameFontSize = 15.sp
                    )
                    // This is an exact, case-sensitive match on "admin"; any other role value
                    // shows no label.
                    if (m.role == "admin") Text("админ", color = AccentPurple, fontSize = 11.sp)
                }
                // Controls appear only when the viewer is an admin and this row's member is not,
                // so admins never get remove or transfer buttons on each other's rows.
                if (currentRole.value == "admin" && m.role != "admin") {
                    // Remembering the lambda keeps one onClick instance across recompositions
                    // until a key changes, such as a new member object in this slot.
                    val onRemove: () -> Unit = remember(scope, groupId, index, m, currentUserLogin) {
                        {
                            // The request's result is not used here, so the list on screen does
                            // not change until members.value is replaced.
                            scope.launch {
                                // "✕" removes the member from the group.
                                RetrofitClient.api.removeGroupMember(SessionTokenHolder.authorization, groupId.toInt(), m.id)
                            }
                        }
                    }
                    TextButton(onClick = onRemove) {
                        Text("✕", color = colorScheme.error)
                    }
                    val onTransferAdmin: () -> Unit = remember(scope, groupId, index, m, currentUserLogin) {
                        {
                            scope.launch {
                                // Sends this row member's id in a GroupTransferAdminRequest. As
                                // with removal, no local role or list state is updated.
                                RetrofitClient.api.transferGroupAdmin(SessionTokenHolder.authorization, groupId.toInt(), GroupTransferAdminRequest(m.id))
                            }
                        }
                    }
            TextButton(
                onClick = onTransferAdmin
            ) { Text("⬆ Админ", color = AccentPurple) }
                }
            }
            // One divider follows every row, including the last.
            ProfileSectionDivider()
        }
}

/** The member actions that wait for a confirmation. */
enum class GroupInfoPendingAction { REMOVE, BAN, PROMOTE, REVOKE }

