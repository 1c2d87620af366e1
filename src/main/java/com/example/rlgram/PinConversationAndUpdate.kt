/*
 * Toggles a conversation's pin on the server, then flips the Compose state to match.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableState
import com.example.rlgram.network.MutePinRequest
import com.example.rlgram.network.RetrofitClient

private suspend fun pinConversationAndUpdate(
    tokenStr: String,
    conversationId: Int,
    pinned: MutableState<Boolean>,
) {
    // Computed once, so the request and the stored state get the same value.
    val nextPin = !pinned.value
    RetrofitClient.api.pinConversation(tokenStr, conversationId, MutePinRequest(pinned = nextPin))
    pinned.value = nextPin
}
