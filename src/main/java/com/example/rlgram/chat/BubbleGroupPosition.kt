/*
 * Where a message bubble sits within a run of same-sender messages.
 */
package com.example.rlgram.chat

enum class BubbleGroupPosition { SINGLE, FIRST, MIDDLE, LAST }
