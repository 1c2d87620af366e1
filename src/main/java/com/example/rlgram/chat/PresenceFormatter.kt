/*
 * Turns a user's online flag and last-seen timestamp into a Russian presence label. Privacy
 * options are checked first, then the online state, then the time elapsed in the device's zone.
 */
package com.example.rlgram.chat

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

object PresenceFormatter {
    private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale("ru"))
    private val dateTimeFormatter = DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale("ru"))

    fun format(
        online: Boolean,
        lastSeenAt: String?,
        options: PresenceOptions = PresenceOptions(),
    ): String {
        // Blocked or deleted users read as "long ago" even when they are online.
        if (options.blocked || options.deleted) return "был(а) давно"
        // Hidden last-seen or no chat history gives the vague "recently" label before the online
        // state is checked.
        if (options.lastSeenHidden || !options.hasChatHistory) return "недавно"
        if (online) return "в сети"
        if (lastSeenAt.isNullOrBlank()) return "был(а) давно"
        return try {
            val lastSeen: ZonedDateTime = Instant.parse(lastSeenAt).atZone(ZoneId.systemDefault())
            val now: ZonedDateTime = Instant.now().atZone(ZoneId.systemDefault())
            // Whole minutes are truncated, so 59 min 59 s gives 59. A future timestamp gives a
            // negative count and so "just now".
            val minutes = ChronoUnit.MINUTES.between(lastSeen, now)
            when {
                minutes < 1 -> "был(а) только что"
                minutes < 60 -> "был(а) $minutes мин. назад"
                ChronoUnit.DAYS.between(lastSeen.toLocalDate(), now.toLocalDate()) == 0L ->
                    "был(а) сегодня в ${lastSeen.format(timeFormatter)}"
                ChronoUnit.DAYS.between(lastSeen.toLocalDate(), now.toLocalDate()) == 1L ->
                    "был(а) вчера в ${lastSeen.format(timeFormatter)}"
                else -> "был(а) ${lastSeen.format(dateTimeFormatter)}"
            }
        } catch (_: Exception) {
            "был(а) давно"
        }
    }
}
