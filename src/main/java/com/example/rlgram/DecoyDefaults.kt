/*
 * Builds fake DM entries and canned message threads for decoy chats. dialogs() makes one entry per
 * contact name with ids from DecoyIds, and messagesForSlot() expands the template for a slot into
 * MessageDto objects. The slot index ties contactNames, lastPreview and templates together.
 */
package com.example.rlgram

import com.example.rlgram.network.DialogItemDto
import com.example.rlgram.network.MessageDto

object DecoyDefaults {

    val contactNames: List<String> = listOf(
        "Мама", "Папа", "Игорь", "Коллега",
    )

    data class StubMessage(val senderIsUser: Boolean, val text: String)

    /**
     * Indexed by slot; each entry repeats the last text of that slot's template, so the list
     * preview matches the thread.
     */
    private val lastPreview: List<String> = listOf(
        "Тоже нормально 👍",
        "Ок, жду",
        "Договорились",
        "Отлично",
    )

    private val templates: Map<Int, List<StubMessage>> = mapOf(
        0 to listOf(
            StubMessage(false, "Привет!"),
            StubMessage(true, "Привет"),
            StubMessage(false, "Как дела?"),
            StubMessage(true, "Всё хорошо, у тебя?"),
            StubMessage(false, "Тоже нормально 👍"),
        ),
        1 to listOf(
            StubMessage(false, "Ты дома?"),
            StubMessage(true, "Да, скоро буду"),
            StubMessage(false, "Ок, жду"),
        ),
        2 to listOf(
            StubMessage(false, "Завтра встречаемся?"),
            StubMessage(true, "Да, в 18:00"),
            StubMessage(false, "Договорились"),
        ),
        3 to listOf(
            StubMessage(false, "Привет, всё норм?"),
            StubMessage(true, "Да, спасибо"),
            StubMessage(false, "Отлично"),
        ),
    )

    /**
     * Slot i gets conversation id -(i+1), so Мама is -1; peer_id reuses it. The name goes into
     * nickname, which displayName() shows for a DM.
     */
    fun dialogs(): List<DialogItemDto> = contactNames.mapIndexed { index, name ->
        DialogItemDto(
            id = DecoyIds.conversationIdForSlot(index),
            conversation_id = DecoyIds.conversationIdForSlot(index),
            peer_id = DecoyIds.conversationIdForSlot(index),
            type = "dm",
            nickname = name,
            last_message = lastPreview.getOrElse(index) { "Привет!" },
            unread_count = 0,
        )
    }

    /**
     * Message ids run 1..n in template order; the contact's stubs get sender_id -1, and the user's
     * own stubs have no receiver.
     */
    fun messagesForSlot(slot: Int, currentUserId: Int, conversationId: Int): List<MessageDto> {
        // Unknown slots fall back to slot 0's thread, so slot 7 still shows the greeting exchange.
        val stubs = templates.getOrElse(slot) { templates[0] } ?: emptyList()
        // A user id of 0 or below becomes 1, so the user's own stubs never share sender -1 with
        // the contact.
        val meId = currentUserId.coerceAtLeast(1)
        return stubs.mapIndexed { index, stub ->
            MessageDto(
                id = index + 1,
                sender_id = if (stub.senderIsUser) meId else -1,
                receiver_id = if (stub.senderIsUser) null else meId,
                text = stub.text,
                created_at = "",
                conversation_id = conversationId,
            )
        }
    }
}
