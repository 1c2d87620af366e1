/*
 * Sends the typed invite token to join a group and, on success, closes the join form, clears the
 * token and opens the joined conversation.
 */
package com.example.rlgram.ui

import androidx.compose.runtime.MutableState
import com.example.rlgram.ChatTarget
import com.example.rlgram.network.JoinGroupRequest
import com.example.rlgram.network.RetrofitClient

internal suspend fun joinGroupInvite(
    authToken: String,
    onDialogClick: (ChatTarget) -> Unit,
    joinToken: MutableState<String>,
    showJoinGroup: MutableState<Boolean>,
    actionError: MutableState<String>
) {
    try {
        val joined = RetrofitClient.api.joinGroup(authToken, JoinGroupRequest(joinToken.value))
        // A response that is not successful sets the not-found message, and any exception thrown
        // inside the try, including from this block, sets the no-connection message instead.
        if (joined.isSuccessful) {
            val body = joined.body()!!
            body.conversation.apply {
                showJoinGroup.value = false
                joinToken.value = ""
                onDialogClick(ChatTarget(conversationId, "group", title ?: "Группа"))
            }
        } else actionError.value = "Приглашение не найдено"
    } catch (e: Exception) {
        actionError.value = "Нет соединения"
    }
}
