/*
 * Archives one dialog on the server from a click handler, then raises a shared counter by one so
 * anything reading it can reload the list.
 */
package com.example.rlgram.ui

import androidx.compose.runtime.MutableIntState
import com.example.rlgram.network.DialogItemDto
import com.example.rlgram.network.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ArchiveDialogAction(
    private val scope: CoroutineScope,
    private val authToken: String,
    private val dialog: DialogItemDto,
    private val refreshGeneration: MutableIntState
) : () -> Unit {
    override fun invoke(): Unit = run {
        scope.launch {
            try {
                // Any thrown exception ends the coroutine here, so the counter changes only after
                // this call returns without throwing.
                RetrofitClient.api.archiveConversation(authToken, dialog.conversationId())
            } catch (e: Exception) {
                return@launch
            }
            try {
                refreshGeneration.intValue = refreshGeneration.intValue + 1
            } catch (e: Exception) {
            }
        }
        Unit
    }
}
