/*
 * Adds a member to a group by typed tag, then refreshes the group's screen state. The tag text is
 * cleaned and posted to the group API. When the bearer token yields a positive user id,
 * E2eeManager.syncMissingGroupWraps runs for the same conversation. The input field is then
 * cleared, and loadGroupInfo is handed the scope and every state holder the caller passed in. All
 * steps run in order inside one suspend call.
 */
package com.example.rlgram

import com.example.rlgram.network.GroupAddMembersRequest
import com.example.rlgram.network.RetrofitClient

suspend fun addMemberAndReload(
    authToken: String,
    conversationId: Int,
    addMemberTag: androidx.compose.runtime.MutableState<String>,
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
    // Sends exactly one tag: "  @bob " becomes "bob", and removePrefix drops only one leading @,
    // so "@@bob" is sent as "@bob".
    RetrofitClient.api.addGroupMembers(
        authToken,
        conversationId,
        GroupAddMembersRequest(tags = listOf(addMemberTag.value.trim().removePrefix("@"))),
    )
    val me = com.example.rlgram.network.JwtUserId.fromBearerToken(authToken)
    if (me > 0) {
        com.example.rlgram.security.E2eeManager.syncMissingGroupWraps(
            authToken = authToken,
            conversationId = conversationId,
            myUserId = me,
        )
    }
    // Cleared only after the calls above return, so an exception from the add or the sync leaves
    // the typed tag in place and skips the reload.
    addMemberTag.value = ""
    loadGroupInfo(scope, authToken, conversationId, title, loading, error, premiumActive, groupTitle, editTitle, inviteToken, publicSlug, editSlug, myRole, members, memberCount, channelMode, hideMembers, avatarUrl)
}
