/*
 * Turns a stored message string into a short label for the dialog list, and formats dialog
 * timestamps. fromEncrypted tries group E2EE first, then direct E2EE, then CryptoManager
 * decryption, and passes any plaintext through labelForDecrypted, which maps the parsed payload to
 * its text or a media word. E2EE payloads that can't be opened show a lock label. Other failures
 * fall back to parsing the text as JSON or to its first 80 characters.
 */
package com.example.rlgram.chat

import com.example.rlgram.network.CryptoManager
import com.example.rlgram.network.MessageDto
import com.example.rlgram.security.E2eeCrypto
import com.example.rlgram.security.E2eeManager
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Превью сообщения для списка диалогов на клиенте (без сервера). */
object MessagePreview {
    fun fromStoredText(
        raw: String,
        dmPeerUserId: Int? = null,
        conversationId: Int? = null,
        isGroup: Boolean = false,
    ): String = fromEncrypted(raw, dmPeerUserId, conversationId, isGroup)

    fun fromEncrypted(
        raw: String,
        dmPeerUserId: Int? = null,
        conversationId: Int? = null,
        isGroup: Boolean = false,
    ): String {
        if (raw.isBlank()) return ""
        if (E2eeCrypto.isE2eeGroupPayload(raw)) {
            // Group payloads are opened only in a group chat with a positive id; in any other
            // context, or if decryption fails, the lock label is shown.
            if (isGroup && conversationId != null && conversationId > 0) {
                val decrypted = E2eeManager.decryptForGroup(raw, conversationId)
                if (decrypted != null) return labelForDecrypted(decrypted)
            }
            return "🔒 Сообщение"
        }
        if (E2eeCrypto.isE2eePayload(raw)) {
            // Direct payloads need a non-group chat with both a positive peer id and a positive
            // conversation id.
            if (!isGroup && dmPeerUserId != null && dmPeerUserId > 0 && conversationId != null && conversationId > 0) {
                val decrypted = E2eeManager.decryptForDm(raw, dmPeerUserId, conversationId)
                if (decrypted != null) return labelForDecrypted(decrypted)
            }
            return "🔒 Сообщение"
        }
        return try {
            labelForDecrypted(CryptoManager.decrypt(raw))
        } catch (_: Exception) {
            // When non-E2EE text fails to decrypt, text that looks like JSON is still parsed as a
            // payload, and anything else is cut to 80 characters.
            if (raw.trim().startsWith("{")) labelForDecrypted(raw) else raw.take(80)
        }
    }

    /** The message text decrypted for its chat (keys fetched as needed), or null when it can't be. */
    suspend fun decrypt(raw: String, authToken: String, dmPeerUserId: Int?, conversationId: Int?, isGroup: Boolean): String? =
        try {
            CryptoManager.decryptForChat(authToken, raw, dmPeerUserId, conversationId, isGroup)
        } catch (e: Exception) {
            null
        }

    fun labelForDecrypted(decrypted: String): String {
        val parsed = ChatPayload.parseDecrypted(decrypted)
        return when (parsed) {
            is ParsedBubble.Text -> parsed.value
            is ParsedBubble.Image -> "Фото"
            is ParsedBubble.Voice -> "Голосовое"
            is ParsedBubble.VideoNote -> "Кружок"
            is ParsedBubble.Video -> "Видео"
            is ParsedBubble.Attachment -> "Файл"
            is ParsedBubble.Profile -> "Профиль"
        }
    }

    fun isEdited(message: MessageDto): Boolean {
        val edited = message.edited_at?.trim().orEmpty()
        if (edited.isEmpty()) return false
        val created = message.created_at.trim()
        if (created.isEmpty()) return true
        // An edit counts only if its time differs from creation and doesn't start with creation's
        // first 19 characters, the seconds-precision part, so a stamp that differs only in
        // fractions or zone suffix is not shown as edited.
        return edited != created && !edited.startsWith(created.take(19))
    }

    fun formatDialogTime(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        return try {
            // Timestamps without a zone are treated as UTC; a "-hh:mm" offset comes after the "T".
            val instant = Instant.parse(if (!iso.endsWith("Z") && !iso.contains('+') && iso.lastIndexOf('-') < iso.indexOf('T')) iso + "Z" else iso)
            val zone = ZoneId.systemDefault()
            val dt = instant.atZone(zone)
            val now = Instant.now().atZone(zone)
            val timeFmt = DateTimeFormatter.ofPattern("HH:mm")
            val dateFmt = DateTimeFormatter.ofPattern("dd.MM.yy")
            // Today shows HH:mm and yesterday shows "вчера". Up to six days back shows the Russian
            // weekday abbreviation, and anything older shows dd.MM.yy. A future date gives a
            // negative day count, so it also shows a weekday.
            when {
                dt.toLocalDate() == now.toLocalDate() -> dt.format(timeFmt)
                dt.toLocalDate() == now.toLocalDate().minusDays(1) -> "вчера"
                java.time.temporal.ChronoUnit.DAYS.between(dt.toLocalDate(), now.toLocalDate()) < 7 -> {
                    dt.format(DateTimeFormatter.ofPattern("EEE", Locale("ru")))
                }
                else -> dt.format(dateFmt)
            }
        } catch (_: Exception) {
            // Unparseable input falls back to the raw string with T replaced by a space, cut to 16
            // characters.
            iso.replace('T', ' ').take(16)
        }
    }
}
