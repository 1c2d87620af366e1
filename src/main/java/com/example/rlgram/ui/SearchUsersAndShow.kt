/*
 * Searches users by query and routes the result. A non-success response or an empty list sets the
 * not-found message in searchError, and a thrown exception sets the no-connection message. Exactly
 * one user is passed to openUser, while several fill searchResults and raise showSearchResults.
 */
package com.example.rlgram.ui

import androidx.compose.runtime.MutableState

import com.example.rlgram.ChatTarget
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.UserDto

internal suspend fun searchUsersAndShow(
    authToken: String,
    q: String,
    searchError: MutableState<String>,
    onDialogClick: (ChatTarget) -> Unit,
    actionError: MutableState<String>,
    searchResults: MutableState<List<UserDto>>,
    showSearchResults: MutableState<Boolean>
) {
    try {
        val response = RetrofitClient.api.searchUsers(authToken, q)
        if (!response.isSuccessful) {
            searchError.value = "Никого не найдено"
            return
        }
        // A missing body is treated as an empty list, so it also gets the not-found message.
        val users = response.body()?.users.orEmpty()
        if (users.isEmpty()) {
            searchError.value = "Никого не найдено"
            return
        }
        // A single match opens the chat directly; several are shown as a list
        if (users.size == 1) {
            openUser(authToken, onDialogClick, actionError, users.first())
        } else {
            searchResults.value = users
            showSearchResults.value = true
        }
    } catch (_: Exception) {
        searchError.value = "Нет соединения"
    }
}
