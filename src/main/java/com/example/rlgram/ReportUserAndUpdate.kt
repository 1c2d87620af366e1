/*
 * Reports another user with an optional note and turns the outcome into a status text, holding a
 * busy flag during the call.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableState
import com.example.rlgram.network.ReportUserRequest
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.userVisibleHttpError

private suspend fun reportUserAndUpdate(
    tokenStr: String,
    otherId: Int,
    reportBusy: MutableState<Boolean>,
    reportMessage: MutableState<String>,
    showReportDialog: MutableState<Boolean>,
    reportStatus: MutableState<String>,
) {
    reportBusy.value = true
    try {
        // A whitespace-only note is sent as null, so "  " becomes null.
        val resp = RetrofitClient.api.reportUser(
            tokenStr,
            otherId,
            ReportUserRequest(message = reportMessage.value.trim().ifBlank { null }),
        )
        if (resp.isSuccessful) {
            // The dialog closes only on success; on failure it stays open and the error goes to
            // reportStatus.
            showReportDialog.value = false
            reportStatus.value = resp.body()?.message ?: "Жалоба отправлена"
        } else {
            reportStatus.value = userVisibleHttpError(resp.code(), "Не удалось отправить жалобу") ?: "Ошибка"
        }
    } catch (_: Exception) {
        reportStatus.value = "Нет соединения"
    }
    // Cleared after success, HTTP error or caught exception alike.
    reportBusy.value = false
}
