/*
 * Starts forwarding a message. It stores the message as the one to forward, then loads the user's
 * dialogs in the given scope. It publishes every dialog except the current conversation as a
 * forward target.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableState
import com.example.rlgram.network.DialogItemDto
import com.example.rlgram.network.MessageDto
import com.example.rlgram.network.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ForwardMessageHandler(
    private val scope: CoroutineScope,
    private val forwardMessage: MutableState<MessageDto?>,
    private val authToken: String,
    private val conversationId: Int,
    private val forwardDialogs: MutableState<List<DialogItemDto>>
) : (MessageDto) -> Unit {
    override fun invoke(msg: MessageDto) {
        forwardMessage.value = msg
        // The message is set before the request, so forwardMessage stays non-null even if loading
        // fails. Any exception leaves forwardDialogs as it was.
        scope.launch {
            try {
                val resp = RetrofitClient.api.getDialogs(authToken)
                // Forward targets exclude the conversation the message comes from
                forwardDialogs.value = resp.body()?.dialogs.orEmpty().filter { it.conversationId() != conversationId }
            } catch (_: Exception) {}
        }
    }

}
