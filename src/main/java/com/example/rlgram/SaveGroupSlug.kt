/*
 * Saves a group's public link slug and reports progress through slugSaving and slugError. A
 * successful reply closes the editor and reloads the group through loadGroupInfo, an error reply
 * puts a message in slugError, and an exception puts a fixed connection message there. slugSaving
 * is raised at the start and cleared at the end on every path.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableState
import com.example.rlgram.network.GroupMemberDto
import com.example.rlgram.network.GroupSlugRequest
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.parseApiError
import com.example.rlgram.network.userVisibleHttpError
import kotlinx.coroutines.CoroutineScope

internal suspend fun saveGroupSlug(
    authToken: String,
    conversationId: Int,
    slugSaving: MutableState<Boolean>,
    slugError: MutableState<String?>,
    editSlug: MutableState<String>,
    showSlugEditor: MutableState<Boolean>,
    scope: CoroutineScope,
    title: String,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    premiumActive: MutableState<Boolean>,
    groupTitle: MutableState<String>,
    editTitle: MutableState<String>,
    inviteToken: MutableState<String?>,
    publicSlug: MutableState<String?>,
    myRole: MutableState<String>,
    members: MutableState<List<GroupMemberDto>>,
    memberCount: MutableState<Int>,
    channelMode: MutableState<Boolean>,
    hideMembers: MutableState<Boolean>,
    avatarUrl: MutableState<String?>,
) {
    slugSaving.value = true
    // Clears the previous attempt's message so a stale error isn't shown during this save.
    slugError.value = null
    try {
        val api = RetrofitClient.api
        // The slug goes out exactly as typed, without the trim that renameGroup applies to titles.
        val resp = api.updateGroupSlug(authToken, conversationId, GroupSlugRequest(editSlug.value))
        if (resp.isSuccessful) {
            // The editor closes before the reload, so it stays hidden even if loadGroupInfo then
            // throws.
            showSlugEditor.value = false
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
        } else {
            // The server's own text first (for example a slug already taken), then a generic
            // message when userVisibleHttpError returns null for this code.
            slugError.value = parseApiError(resp.errorBody()) ?: userVisibleHttpError(resp.code(), "Не удалось сохранить ссылку") ?: "Ошибка сохранения"
        }
    } catch (_: Exception) {
        // Any exception lands here, including one thrown inside loadGroupInfo, so those also show
        // as a connection problem.
        slugError.value = "Нет соединения"
    }
    slugSaving.value = false
}
