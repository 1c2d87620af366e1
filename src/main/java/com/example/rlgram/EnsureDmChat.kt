/*
 * Opens a direct-message chat with a user: asks the server to ensure a DM conversation exists and,
 * on success, writes the returned conversation into the shared Compose state and switches the
 * screen to "chat". Non-successful responses and any exception leave all state unchanged, with no
 * message shown.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.rlgram.network.EnsureDmRequest
import com.example.rlgram.network.RetrofitClient

internal suspend fun ensureDmChat(
    userId: Int,
    authToken: MutableState<String>,
    selectedChat: MutableState<ChatTarget?>,
    profileFromDeeplink: MutableState<Boolean>,
    profileViewUserId: MutableIntState,
    currentScreen: MutableState<String>,
) {
    try {
        val res = RetrofitClient.api.ensureDmConversation(authToken.value, EnsureDmRequest(userId))
        if (res.isSuccessful) {
            // A null body makes !! throw; the catch below absorbs it.
            val r = res.body()!!
            // peerLabel runs on the current selection before this assignment replaces it.
            selectedChat.value =
                ChatTarget(r.conversationId, "dm", selectedChat.peerLabel(userId), r.peerId, r.isSecret, r.disappearSeconds)
            profileFromDeeplink.value = false
            profileViewUserId.intValue = 0
            currentScreen.value = "chat"
        }
    } catch (_: Exception) {
    }
}
