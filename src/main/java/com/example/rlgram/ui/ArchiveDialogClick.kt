/*
 * Menu callback that archives one dialog by handing it, with the token and refresh counter, to
 * archiveDialog in a launched coroutine.
 */
package com.example.rlgram.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.rlgram.network.DialogItemDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ArchiveDialogClick internal constructor(
    private val scope: CoroutineScope,
    private val showMenu: MutableState<Boolean>,
    private val authToken: String,
    private val dialog: DialogItemDto,
    private val refreshGeneration: MutableIntState,
) : Function0<Unit> {
    override fun invoke() {
        // The menu closes before the request starts, so it hides even when archiving later fails.
        showMenu.value = false
        scope.launch {
            archiveDialog(authToken, dialog, refreshGeneration)
        }
    }
}
