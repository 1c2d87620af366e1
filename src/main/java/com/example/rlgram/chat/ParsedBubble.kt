/*
 * Closed set of chat bubble kinds. Each variant holds only its own data, such as a file id, a
 * name, or a duration in milliseconds.
 */
package com.example.rlgram.chat

sealed class ParsedBubble {
    data class Profile(val userId: Int, val nickname: String?, val tag: String?) : ParsedBubble()
    data class Attachment(val fileId: String, val name: String) : ParsedBubble()
    data class Image(val fileId: String) : ParsedBubble()
    data class Voice(val fileId: String, val durationMs: Long) : ParsedBubble()
    data class VideoNote(val fileId: String, val durationMs: Long) : ParsedBubble()
    data class Video(val fileId: String, val durationMs: Long) : ParsedBubble()
    data class Text(val value: String) : ParsedBubble()
}
