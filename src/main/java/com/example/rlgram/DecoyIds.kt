/*
 * Maps decoy slot indexes to negative conversation ids and back.
 */
package com.example.rlgram

/**
 * Заглушки в списке диалогов.
 * ID всегда отрицательные.
 */
object DecoyIds {

    fun conversationIdForSlot(slotIndex: Int): Int = -(slotIndex + 1)

    /**
     * Inverse of conversationIdForSlot: -1 gives slot 0 and -4 gives slot 3, while zero and
     * positive ids give null.
     */
    fun slotFromConversationId(conversationId: Int): Int? {
        if (conversationId >= 0) return null
        return -conversationId - 1
    }

    fun isDecoyConversation(conversationId: Int): Boolean = conversationId < 0
}
