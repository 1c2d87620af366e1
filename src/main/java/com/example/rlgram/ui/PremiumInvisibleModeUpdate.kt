/*
 * Saves the invisible-mode switch to the profile and keeps invisibleSaving true during the
 * request.
 */
package com.example.rlgram.ui

import androidx.compose.runtime.MutableState

import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.UpdateProfileRequest

internal class PremiumInvisibleModeUpdate(
    private val authToken: String,
    private val enabled: Boolean,
    private val invisibleSaving: MutableState<Boolean>,
    private val invisibleMode: MutableState<Boolean>,
) {
    suspend fun run() {
        invisibleSaving.value = true
        try {
            val response = RetrofitClient.api.updateProfile(
                token = authToken,
                body = UpdateProfileRequest(invisibleMode = enabled),
            )
            // On a rejected response or an exception, the switch state is set back to the opposite
            // of the requested value, undoing the change in the UI.
            if (!response.isSuccessful) invisibleMode.value = !enabled
        } catch (_: Exception) {
            invisibleMode.value = !enabled
        }
        invisibleSaving.value = false
    }
}
