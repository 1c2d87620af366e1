/*
 * Describes a chat to open; a negative conversation id makes it a decoy stub rather than a real
 * chat.
 */
package com.example.rlgram

data class ChatTarget(
    val conversationId: Int,
    val type: String,
    val title: String,
    val peerUserId: Int = 0,
    val isSecret: Boolean = false,
    val disappearSeconds: Int? = null,
) {
    val isGroup: Boolean get() = type == "group"
    val isDecoy: Boolean get() = DecoyIds.isDecoyConversation(conversationId)
}
