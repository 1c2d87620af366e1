/*
 * Marks one dialog read on the server, sending both its peer id and its conversation id, then
 * raises a shared counter by one so list readers can reload.
 */
package com.example.rlgram.ui

import androidx.compose.runtime.MutableIntState
import com.example.rlgram.network.DialogItemDto
import com.example.rlgram.network.MarkReadRequest
import com.example.rlgram.network.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MarkDialogReadAction(
    private val scope: CoroutineScope,
    private val authToken: String,
    private val dialog: DialogItemDto,
    private val refreshGeneration: MutableIntState
) : () -> Unit {
    override fun invoke(): Unit = run {
        scope.launch {
            try {
                RetrofitClient.api.markConversationRead(
                    authToken,
                    MarkReadRequest(dialog.peer_id, dialog.conversationId())
                )
            } catch (e: Exception) {
                // Any thrown exception stops the coroutine here, so a request that throws never
                // changes the counter.
                return@launch
            }
            try {
                // Each call that gets this far adds one, for example 3 becomes 4, so the value
                // differs from the one last read.
                refreshGeneration.intValue = refreshGeneration.intValue + 1
            } catch (e: Exception) {
            }
        }
        Unit
    }
}
