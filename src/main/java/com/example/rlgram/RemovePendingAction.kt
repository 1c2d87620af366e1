/*
 * Deletes a pending message, by clientId, from the persistent offline queue and from the in-memory
 * pending list.
 */
package com.example.rlgram

import com.example.rlgram.data.OfflineMessageQueue

/** Gözləyən mesajı oflayn növbədən və siyahıdan silir */
class RemovePendingAction(
    private val context: android.content.Context,
    private val pending: PendingOutgoing,
    private val pendingMessagesState: androidx.compose.runtime.MutableState<List<PendingOutgoing>>
) : () -> Unit {
    override fun invoke() {
        OfflineMessageQueue.remove(context, pending.clientId)
        // All entries sharing that clientId are filtered out.
        pendingMessagesState.value = pendingMessagesState.value.filter { it.clientId != pending.clientId }
    }
}
