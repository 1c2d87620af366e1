/*
 * Opens a secret chat with a user and updates the same Compose state as the DM flow, but reports
 * failures with a Toast. On success the target is always marked secret, whatever the response
 * says. An HTTP error shows the text from userVisibleHttpError. Any exception, including a null
 * body, shows the no-connection message.
 */
package com.example.rlgram

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.rlgram.network.EnsureSecretRequest
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.userVisibleHttpError

internal suspend fun ensureSecretChat(
    context: Context,
    userId: Int,
    authToken: MutableState<String>,
    selectedChat: MutableState<ChatTarget?>,
    profileFromDeeplink: MutableState<Boolean>,
    profileViewUserId: MutableIntState,
    currentScreen: MutableState<String>,
) {
    try {
        val res = RetrofitClient.api.ensureSecretConversation(authToken.value, EnsureSecretRequest(userId))
        if (res.isSuccessful) {
            val r = res.body()!!
            selectedChat.value =
                ChatTarget(r.conversationId, "dm", selectedChat.peerLabel(userId), r.peerId, true, r.disappearSeconds)
            profileFromDeeplink.value = false
            profileViewUserId.intValue = 0
            currentScreen.value = "chat"
        } else {
            Toast.makeText(
                context,
                userVisibleHttpError(res.code(), "Не удалось открыть секретный чат") ?: "Ошибка",
                Toast.LENGTH_SHORT,
            ).show()
        }
    } catch (_: Exception) {
        Toast.makeText(context, "Нет соединения", Toast.LENGTH_SHORT).show()
    }
}
