/*
 * Collects a flow of client ids and marks each matching pending message as failed, assigning a new
 * list in the same order.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class PendingUpdater(
    private val pendingMessages: MutableState<List<PendingOutgoing>>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        pendingMessages.value = pendingMessages.value.map {
            if (it.clientId == value) it.copy(failed = true) else it
        }
    }
}
