/*
 * Deletes a private conversation by peer id and increments refreshGeneration only when the request
 * does not throw.
 */
package com.example.rlgram.ui

import androidx.compose.runtime.MutableIntState
import com.example.rlgram.network.DialogItemDto
import com.example.rlgram.network.RetrofitClient

internal suspend fun deleteDialog(
    authToken: String,
    dialog: DialogItemDto,
    refreshGeneration: MutableIntState,
) {
    // Only private chats with a known peer can be deleted
    val peerId = dialog.peer_id
    // Reading peer_id into a local lets the null check smart-cast it for the call below.
    if (dialog.isGroup || peerId == null) return

    try {
        RetrofitClient.api.deleteConversation(authToken, peerId)
    } catch (_: Exception) {
        return
    }

    try {
        refreshGeneration.intValue = refreshGeneration.intValue + 1
    } catch (_: Exception) {
    }
}
