/*
 * Holds toggles for swipe gestures: archive and mark-read on dialogs default on, and reply on
 * messages defaults off.
 */
package com.example.rlgram.data

data class SwipeSettings(
    val dialogArchive: Boolean = true,
    val dialogMarkRead: Boolean = true,
    val messageReply: Boolean = false,
)
