/*
 * Creates a group through the API. When the bearer token yields a positive user id, it sets up the
 * group's end-to-end encryption with an empty member list before closing the dialog.
 */
package com.example.rlgram.ui

import androidx.compose.runtime.MutableState

import com.example.rlgram.ChatTarget
import com.example.rlgram.network.CreateGroupRequest
import com.example.rlgram.network.JwtUserId
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.security.E2eeManager

internal suspend fun createGroupAndOpen(
    authToken: String,
    title: String,
    onDialogClick: (ChatTarget) -> Unit,
    showCreateGroup: MutableState<Boolean>,
    newGroupTitle: MutableState<String>
) {
    try {
        val r = RetrofitClient.api.createGroup(authToken, CreateGroupRequest(title))
        if (!r.isSuccessful) return
        val conv = r.body()!!.conversation
        val myId = JwtUserId.fromBearerToken(authToken)
        if (myId > 0) {
            E2eeManager.setupNewGroupE2ee(authToken, conv.conversationId, emptyList(), myId)
        }
        showCreateGroup.value = false
        newGroupTitle.value = ""
        // The server's title is used, and the typed title is the fallback when the response leaves
        // it null. Any exception above skips all of this and leaves the dialog open.
        onDialogClick(ChatTarget(conv.conversationId, "group", conv.title ?: title))
    } catch (_: Exception) {
        // Failures are ignored; the create-group dialog stays open
    }
}
