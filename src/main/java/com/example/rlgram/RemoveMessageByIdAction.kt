/*
 * Drops every message with the given id from the shared list; an unknown id leaves its contents
 * unchanged.
 */
package com.example.rlgram

import com.example.rlgram.network.MessageDto

class RemoveMessageByIdAction(
    private val messagesState: androidx.compose.runtime.MutableState<List<MessageDto>>
) : (Int) -> Unit {
    override fun invoke(messageId: Int) {
        messagesState.value = messagesState.value.filter { it.id != messageId }
    }
}
