/*
 * Requests a new group invite, passes the screen's state holders to loadGroupInfo, then clears the
 * copied flag, in that order within one suspend call. An exception from an earlier step skips the
 * later ones.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableState

import com.example.rlgram.network.GroupMemberDto
import com.example.rlgram.network.RetrofitClient

import kotlinx.coroutines.CoroutineScope

/** Yeni davet kodu ister, ekranı tazeler ve "kopyalandı" işaretini sıfırlar. */
internal suspend fun regenerateInviteAndReload(
    authToken: String,
    conversationId: Int,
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
    copied: MutableState<Boolean>,
) {
    // Its return value is ignored. inviteToken is not set from it here but is handed to
    // loadGroupInfo below.
    RetrofitClient.api.regenerateGroupInvite(authToken, conversationId)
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
    // Reached only when both calls above return normally; otherwise copied keeps its old value.
    copied.value = false
}
