/*
 * Asks the server to transfer the group admin role to member m, then passes the caller's state
 * holders to loadGroupInfo. An exception from the transfer call skips the reload.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableState

import com.example.rlgram.network.GroupMemberDto
import com.example.rlgram.network.GroupTransferAdminRequest
import com.example.rlgram.network.RetrofitClient

import kotlinx.coroutines.CoroutineScope

/** Admin devri isteği atar ve listeyi tazeler. */
internal suspend fun transferAdminAndReload(
    authToken: String,
    conversationId: Int,
    m: GroupMemberDto,
    scope: CoroutineScope,
    title: String,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    premiumActive: MutableState<Boolean>,
    groupTitle: MutableState<String>,
    editTitle: MutableState<String>,
    inviteToken: MutableState<String?>,
    publicSlug: MutableState<String?>,
    editSlug: MutableState<String>,
    myRole: MutableState<String>,
    members: MutableState<List<GroupMemberDto>>,
    memberCount: MutableState<Int>,
    channelMode: MutableState<Boolean>,
    hideMembers: MutableState<Boolean>,
    avatarUrl: MutableState<String?>,
) {
    // The request body wraps only m.id, and the call's return value is ignored. myRole is not
    // changed here but is handed to loadGroupInfo below.
    RetrofitClient.api.transferGroupAdmin(authToken, conversationId, GroupTransferAdminRequest(m.id))
    // Runs only after the transfer call returns, in the same coroutine as the caller.
    loadGroupInfo(
        scope,
        authToken,
        conversationId,
        title,
        loading,
        error,
        premiumActive,
        groupTitle,
        editTitle,
        inviteToken,
        publicSlug,
        editSlug,
        myRole,
        members,
        memberCount,
        channelMode,
        hideMembers,
        avatarUrl,
    )
}
