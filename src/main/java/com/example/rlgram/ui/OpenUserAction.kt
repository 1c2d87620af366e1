package com.example.rlgram.ui

import androidx.compose.runtime.MutableState

import com.example.rlgram.ChatTarget
import com.example.rlgram.network.UserDto

/**
 * Forwards to homeDialogsScreenOpenUser, which takes the user as its last argument.
 */
internal suspend fun openUserAction(
    user: UserDto,
    authToken: String,
    onDialogClick: (ChatTarget) -> Unit,
    actionError: MutableState<String?>,
) {
    homeDialogsScreenOpenUser(authToken, onDialogClick, actionError, user)
}
