/*
 * Menu callback that deletes one dialog by launching deleteDialog; its constructor takes dialog
 * before authToken, unlike the archive callbacks.
 */
package com.example.rlgram.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.rlgram.network.DialogItemDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteDialogClick internal constructor(
    private val scope: CoroutineScope,
    private val showMenu: MutableState<Boolean>,
    private val dialog: DialogItemDto,
    private val authToken: String,
    private val refreshGeneration: MutableIntState,
) : Function0<Unit> {
    override fun invoke() {
        // Hiding the menu first means it closes even if deletion is skipped or fails.
        showMenu.value = false
        scope.launch {
            deleteDialog(authToken, dialog, refreshGeneration)
        }
    }
}
