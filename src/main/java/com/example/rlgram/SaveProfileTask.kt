/*
 * Sends the trimmed nickname, tag and bio while profileSaving is set. On success it copies them
 * into the display states and reports success through infoDialog; on failure only infoDialog
 * changes. The edit states are read again after the response, so any edit made during the call is
 * what gets displayed.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableState

import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.UpdateProfileRequest
import com.example.rlgram.network.parseApiError
import com.example.rlgram.network.userVisibleHttpError

class SaveProfileTask(
    private val authToken: String,
    private val profileSaving: MutableState<Boolean>,
    private val editNickname: MutableState<String>,
    private val editTag: MutableState<String>,
    private val editBio: MutableState<String>,
    private val displayNickname: MutableState<String>,
    private val displayTag: MutableState<String>,
    private val bioText: MutableState<String>,
    private val infoDialog: MutableState<String?>,
) {
    suspend fun execute() {
        profileSaving.value = true
        try {
            val req = UpdateProfileRequest(
                editNickname.value.trim(),
                editTag.value.trim(),
                editBio.value.trim(),
            )
            val res = RetrofitClient.api.updateProfile(authToken, req)
            if (res.isSuccessful) {
                displayNickname.value = editNickname.value.trim()
                // Only the displayed tag is normalized: " @Alice " is sent as "@Alice" but shown
                // as "alice".
                displayTag.value = editTag.value.trim().lowercase().replace("@", "")
                bioText.value = editBio.value.trim()
                infoDialog.value = "Профиль сохранён"
            } else {
                // This is the same fallback chain as other tasks, with a different status label.
                infoDialog.value = parseApiError(res.errorBody())
                    ?: userVisibleHttpError(res.code(), "Ошибка") ?: "Ошибка"
            }
        } catch (_: Exception) {
            infoDialog.value = "Нет соединения"
        }
        // Cleared after success, an HTTP error or any caught Exception.
        profileSaving.value = false
    }
}
