/*
 * Binds one chat target to a click callback so it can be passed as a no-argument handler.
 */
package com.example.rlgram.ui

import com.example.rlgram.ChatTarget

internal class DialogClickAction(
    private val onDialogClick: (ChatTarget) -> Unit,
    private val target: ChatTarget
) : () -> Unit {
    override fun invoke(): Unit {
        onDialogClick(target)
    }
}
