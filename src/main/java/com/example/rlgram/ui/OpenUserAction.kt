package com.example.rlgram.ui

import androidx.compose.runtime.MutableState

import com.example.rlgram.ChatTarget
import com.example.rlgram.network.EnsureDmRequest
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.UserDto
import com.example.rlgram.network.userVisibleHttpError

/**
 * Forwards to openUser, which takes the user as its last argument.
 */
internal suspend fun openUserAction(
    user: UserDto,
    authToken: String,
    onDialogClick: (ChatTarget) -> Unit,
    actionError: MutableState<in String>,
) {
    openUser(authToken, onDialogClick, actionError, user)
}

/**
 * Opens (or creates) the DM with [user] and navigates to it; a refused or failed request leaves
 * its text in [actionError].
 */
internal suspend fun openUser(
    authToken: String,
    onDialogClick: (ChatTarget) -> Unit,
    actionError: MutableState<in String>,
    user: UserDto,
) {
    try {
        val response = RetrofitClient.api.ensureDmConversation(authToken, EnsureDmRequest(user.id))
        val body = response.body()
        if (response.isSuccessful && body != null) {
            onDialogClick(ChatTarget(body.conversationId, "dm", user.displayName(), body.peerId, body.isSecret, body.disappearSeconds))
        } else {
            actionError.value = userVisibleHttpError(response.code(), "Не удалось открыть чат").orEmpty()
        }
    } catch (e: Exception) {
        actionError.value = "Нет соединения"
    }
}
