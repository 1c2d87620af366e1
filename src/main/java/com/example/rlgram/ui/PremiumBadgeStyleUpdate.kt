/*
 * Sends the chosen premium badge style to the profile endpoint and, only if the server accepts it,
 * writes the style id into the shared Compose state the UI reads.
 */
package com.example.rlgram.ui

import androidx.compose.runtime.MutableState

import com.example.rlgram.network.PremiumBadgeStyleDto
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.UpdateProfileRequest

internal class PremiumBadgeStyleUpdate(
    private val authToken: String,
    private val style: PremiumBadgeStyleDto,
    private val badgeStyle: MutableState<String?>,
) {
    suspend fun run() {
        val response = RetrofitClient.api.updateProfile(
            token = authToken,
            body = UpdateProfileRequest(premiumBadgeStyle = style.id),
        )
        // Exceptions from the call are not caught here and reach the caller, while an unsuccessful
        // response leaves the current badge unchanged.
        if (response.isSuccessful) {
            badgeStyle.value = style.id
        }
    }
}
