/*
 * Removes member m from the group by its id, then passes the caller's state holders to
 * loadGroupInfo. If the removal call throws, the reload is skipped.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableState

import com.example.rlgram.network.GroupMemberDto
import com.example.rlgram.network.RetrofitClient

import kotlinx.coroutines.CoroutineScope

/** Üyeyi gruptan çıkarır ve listeyi tazeler. */
internal suspend fun removeMemberAndReload(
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
    // Only m.id is sent, so no other field of the DTO is used here, and the call's return value is
    // ignored.
    RetrofitClient.api.removeGroupMember(authToken, conversationId, m.id)
    // Gets the same scope, token, id and state holders in the order loadGroupInfo takes them.
    // members is not changed before this call.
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
