/*
 * Collects a flow of client ids and removes every matching entry from the shared pending-message
 * list.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class PendingRemover(
    private val pendingMessages: MutableState<List<PendingOutgoing>>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        pendingMessages.value = pendingMessages.value.filter { it.clientId != value }
    }
}
