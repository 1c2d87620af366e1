/*
 * Sends the chosen mute flag for a conversation to the server, then mirrors that same flag into
 * the given Compose state.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableState
import com.example.rlgram.network.MutePinRequest
import com.example.rlgram.network.RetrofitClient

private suspend fun muteConversationAndUpdate(
    tokenStr: String,
    conversationId: Int,
    newMuted: Boolean,
    muted: MutableState<Boolean>,
) {
    RetrofitClient.api.muteConversation(tokenStr, conversationId, MutePinRequest(muted = newMuted))
    muted.value = newMuted
}
