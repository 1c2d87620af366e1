/*
 * Closes a dialog row's menu by setting the shared showMenu flag to false.
 */
package com.example.rlgram.ui

import androidx.compose.runtime.MutableState

internal class DismissMenuAction internal constructor(private val showMenu: MutableState<Boolean>) :
    Function0<Unit> {
    override fun invoke() {
        showMenu.value = false
    }
}
