/*
 * Click handler that opens a menu by setting its shared visibility flag to true.
 */
package com.example.rlgram.ui

import androidx.compose.runtime.MutableState

internal class ShowMenuAction(
    private val showMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke(): Unit {
        showMenu.value = true
    }
}
