/*
 * Sends a new group title to the server, then passes every state holder to loadGroupInfo so the
 * screen's values come from the server rather than being set here.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableState
import com.example.rlgram.network.GroupMemberDto
import com.example.rlgram.network.GroupRenameRequest
import com.example.rlgram.network.RetrofitClient
import kotlinx.coroutines.CoroutineScope

internal suspend fun renameGroup(
    authToken: String,
    conversationId: Int,
    editTitle: MutableState<String>,
    scope: CoroutineScope,
    title: String,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    premiumActive: MutableState<Boolean>,
    groupTitle: MutableState<String>,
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
    val api = RetrofitClient.api
    // The title is trimmed only for the request, so "  Team " goes out as "Team" while editTitle
    // keeps its spaces.
    api.renameGroup(authToken, conversationId, GroupRenameRequest(editTitle.value.trim()))
    // Runs regardless of the reply's status, which is never read; an exception from the call
    // propagates to the caller and skips this reload.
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
        avatarUrl
    )
}
