/*
 * Selects between the two recording kinds: voice and video note.
 */
package com.example.rlgram.chat

enum class RecordMode {
    Voice,
    VideoNote,
}
