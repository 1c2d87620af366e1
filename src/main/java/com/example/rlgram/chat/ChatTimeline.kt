/*
 * Turns an ordered message list into a flat timeline. A date separator goes before each message
 * whose local calendar day differs from the last dated message's day. Times are read as instants
 * and shown in the system default zone. Labels depend on today's date.
 */
package com.example.rlgram.chat

import com.example.rlgram.network.MessageDto
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Собирает плоский список ячеек чата: разделители дат и сообщения с [BubbleGroupPosition].
 */
object ChatTimeline {

    private val dayFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("d MMMM yyyy", Locale("ru"))

    fun build(messages: List<MessageDto>): List<ChatTimelineItem> {
        if (messages.isEmpty()) return emptyList()
        // positions[i] is read for every message index, so this list needs at least as many
        // entries as messages.
        val positions = BubbleShapeHelper.positions(messages)
        val zone = ZoneId.systemDefault()
        // Taken once, so every label in one build is measured against the same today.
        val now = Instant.now().atZone(zone)
        val out = ArrayList<ChatTimelineItem>()
        // Changes only when a date parses. A message with an unreadable created_at gets no
        // separator and does not reset the day.
        var lastDay: LocalDate? = null
        for (i in messages.indices) {
            val instant = parseServerInstant(messages[i].created_at)
            val day = instant?.atZone(zone)?.toLocalDate()
            if (day != null && day != lastDay) {
                out.add(ChatTimelineItem.DateSeparator(formatDateSeparator(day, now.toLocalDate())))
                lastDay = day
            }
            out.add(
                ChatTimelineItem.Message(
                    message = messages[i],
                    groupPosition = positions[i],
                ),
            )
        }
        return out
    }

    private fun parseServerInstant(iso: String?): Instant? {
        if (iso.isNullOrBlank()) return null
        return runCatching {
            // Время без зоны считается UTC
            val parseable = if (iso.endsWith("Z") || iso.contains('+')) iso else "${iso}Z"
            Instant.parse(parseable)
        }.getOrNull()
    }

    private fun formatDateSeparator(day: LocalDate, today: LocalDate): String {
        return when {
            day == today -> "Сегодня"
            day == today.minusDays(1) -> "Вчера"
            // Days two to six before today show the weekday name with its first letter in title
            // case. Older days use the full "d MMMM yyyy" form.
            ChronoUnit.DAYS.between(day, today) < 7L ->
                day.format(DateTimeFormatter.ofPattern("EEEE", Locale("ru")))
                    .replaceFirstChar { ch -> if (ch.isLowerCase()) ch.titlecase(Locale("ru")) else ch.toString() }
            else -> day.format(dayFormatter)
        }
    }
}
