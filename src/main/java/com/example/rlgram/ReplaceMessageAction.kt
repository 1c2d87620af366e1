/*
 * Puts the updated message in place of each entry with the same id; if none matches, the list
 * keeps its contents.
 */
package com.example.rlgram

import com.example.rlgram.network.MessageDto

class ReplaceMessageAction(
    private val messagesState: androidx.compose.runtime.MutableState<List<MessageDto>>
) : (MessageDto) -> Unit {
    override fun invoke(updated: MessageDto) {
        messagesState.value = messagesState.value.map { if (it.id == updated.id) updated else it }
    }
}
