/*
 * Unarchives a conversation on the server, then increments refreshGeneration so readers of that
 * state see a change.
 */
package com.example.rlgram.ui

import androidx.compose.runtime.MutableIntState
import com.example.rlgram.network.DialogItemDto
import com.example.rlgram.network.RetrofitClient

internal suspend fun unarchiveDialog(
    authToken: String,
    dialog: DialogItemDto,
    refreshGeneration: MutableIntState,
) {
    try {
        RetrofitClient.api.unarchiveConversation(
            authToken,
            dialog.conversationId(),
        )
    } catch (_: Exception) {
        // A thrown request returns early, leaving the counter unchanged.
        return
    }

    try {
        refreshGeneration.intValue = refreshGeneration.intValue + 1
    } catch (_: Exception) {
    }
}
