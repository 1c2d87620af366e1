/*
 * Rows of the chat timeline: a date separator with a ready label, or a message with its bubble
 * group position.
 */
package com.example.rlgram.chat

import com.example.rlgram.network.MessageDto

/** Элемент ленты: дата или сообщение. */
sealed class ChatTimelineItem {
    data class DateSeparator(val label: String) : ChatTimelineItem()

    data class Message(
        val message: MessageDto,
        val groupPosition: BubbleGroupPosition = BubbleGroupPosition.SINGLE,
    ) : ChatTimelineItem()
}
