/*
 * Stores the chosen message as the reply target in shared state, replacing any earlier one.
 */
package com.example.rlgram

import com.example.rlgram.network.MessageDto

/** Cavab veriləcək mesajı qeyd etmək üçün */
class SetReplyToAction(
    private val replyToState: androidx.compose.runtime.MutableState<MessageDto?>
) : (MessageDto) -> Unit {
    override fun invoke(msg: MessageDto) {
        replyToState.value = msg
    }
}
