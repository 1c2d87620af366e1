/*
 * Computes one grouping position per message, in the same order, so chat bubbles can be shaped by
 * their run.
 */
package com.example.rlgram.chat

import com.example.rlgram.network.MessageDto

object BubbleShapeHelper {
    // Groups consecutive messages from the same sender into bubble runs.
    fun positions(messages: List<MessageDto>): List<BubbleGroupPosition> {
        if (messages.isEmpty()) return emptyList()
        return messages.mapIndexed { i, m ->
            val prev = messages.getOrNull(i - 1)?.sender_id == m.sender_id
            val next = messages.getOrNull(i + 1)?.sender_id == m.sender_id
            // Example: senders A, A, B give FIRST, LAST, SINGLE.
            when {
                prev && next -> BubbleGroupPosition.MIDDLE
                prev -> BubbleGroupPosition.LAST
                next -> BubbleGroupPosition.FIRST
                else -> BubbleGroupPosition.SINGLE
            }
        }
    }
}
