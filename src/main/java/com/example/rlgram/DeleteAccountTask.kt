/*
 * Deletes the account over the API and drives Compose state from the outcome. On success it closes
 * the confirmation and calls onAccountDeleted; otherwise it writes a message to infoDialog.
 * deleteBusy is raised for the duration of the call.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableState

import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.parseApiError
import com.example.rlgram.network.userVisibleHttpError
import kotlinx.coroutines.CancellationException

class DeleteAccountTask(
    private val authToken: String,
    private val onAccountDeleted: () -> Unit,
    private val deleteBusy: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
    private val infoDialog: MutableState<String?>,
) {
    suspend fun execute() {
        deleteBusy.value = true
        try {
            val res = RetrofitClient.api.deleteAccount(authToken)
            if (res.isSuccessful) {
                showDeleteConfirm.value = false
                onAccountDeleted()
            } else {
                // Uses the server's parsed error text first, then a status-based message from
                // userVisibleHttpError, then a generic fallback when both give null.
                infoDialog.value = parseApiError(res.errorBody())
                    ?: userVisibleHttpError(res.code(), "Не удалось удалить") ?: "Ошибка"
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates; otherwise the generic catch below
            // would turn it into a connection message.
            throw e
        } catch (_: Exception) {
            infoDialog.value = "Нет соединения"
        }
        // Reached after success, an HTTP error or any caught Exception, so the busy flag is
        // cleared on each path but a cancellation.
        deleteBusy.value = false
    }
}
