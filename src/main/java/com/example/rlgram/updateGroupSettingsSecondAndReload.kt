/*
 * Turns hiding of a group's member list on or off, then refreshes all of the group's displayed
 * state. The settings request and loadGroupInfo run one after the other in the suspending caller.
 * The scope and state holders are forwarded unchanged to loadGroupInfo, so the caller keeps
 * ownership of them. The code matches updateGroupSettingsAndReload except for the request field it
 * sets.
 */
package com.example.rlgram

import com.example.rlgram.network.GroupSettingsRequest
import com.example.rlgram.network.RetrofitClient

/**
 * Sets hideMembers for the group, then reloads its info into the given states.
 */
suspend fun updateGroupSettingsSecondAndReload(
    authToken: String,
    conversationId: Int,
    enabled: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    title: String,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    premiumActive: androidx.compose.runtime.MutableState<Boolean>,
    groupTitle: androidx.compose.runtime.MutableState<String>,
    editTitle: androidx.compose.runtime.MutableState<String>,
    inviteToken: androidx.compose.runtime.MutableState<String?>,
    publicSlug: androidx.compose.runtime.MutableState<String?>,
    editSlug: androidx.compose.runtime.MutableState<String>,
    myRole: androidx.compose.runtime.MutableState<String>,
    members: androidx.compose.runtime.MutableState<List<com.example.rlgram.network.GroupMemberDto>>,
    memberCount: androidx.compose.runtime.MutableState<Int>,
    channelMode: androidx.compose.runtime.MutableState<Boolean>,
    hideMembers: androidx.compose.runtime.MutableState<Boolean>,
    avatarUrl: androidx.compose.runtime.MutableState<String?>,
) {
    // Only hideMembers is passed; the other GroupSettingsRequest fields keep their
    // constructor defaults.
    RetrofitClient.api.updateGroupSettings(
        authToken,
        conversationId,
        GroupSettingsRequest(hideMembers = enabled),
    )
    // Reached only if the update returns without throwing. hideMembers is never set from enabled
    // in this function, so its value afterwards is whatever loadGroupInfo writes.
    loadGroupInfo(scope, authToken, conversationId, title, loading, error, premiumActive, groupTitle, editTitle, inviteToken, publicSlug, editSlug, myRole, members, memberCount, channelMode, hideMembers, avatarUrl)
}
