/*
 * Each call launches one coroutine on the given scope. The coroutine first marks the matching
 * pending entry as not failed in the shared list. It then passes a QueuedMessage to
 * OfflineSync.enqueueOrSend, with a lambda that sends the same text and ids through SocketManager.
 */
package com.example.rlgram

import com.example.rlgram.data.QueuedMessage
import com.example.rlgram.network.OfflineSync
import com.example.rlgram.network.SocketManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Retries a pending outgoing message by clearing its failed flag and then queueing or sending it
 * through the offline sync.
 */
class EnqueuePendingAction(
    private val scope: CoroutineScope,
    private val pending: PendingOutgoing,
    private val conversationId: Int,
    private val otherUserId: Int,
    private val context: android.content.Context,
    private val pendingMessagesState: androidx.compose.runtime.MutableState<List<PendingOutgoing>>,
    private val isGroup: Boolean
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Entries are matched by clientId, so only this message changes. Assigning a new list,
            // rather than changing the old one, gives the state holder a new value.
            pendingMessagesState.value = pendingMessagesState.value.map {
                if (it.clientId == pending.clientId) it.copy(failed = false) else it
            }
            OfflineSync.enqueueOrSend(
                context,
                QueuedMessage(
                    clientId = pending.clientId,
                    conversationId = conversationId,
                    receiverId = otherUserId.takeIf { !isGroup && it > 0 },
                    encryptedText = pending.encryptedText,
                    plainPreview = pending.plainPreview,
                    replyToMessageId = pending.replyTo?.id
                )
            ) {
                // As with the queued copy, the receiver is dropped for groups and for non-positive
                // ids: with otherUserId 0, the message goes out with a null receiver and only the
                // conversationId.
                SocketManager.sendMessage(
                    pending.encryptedText,
                    pending.clientId,
                    receiverId = if (isGroup || otherUserId <= 0) null else otherUserId,
                    conversationId = conversationId,
                    replyToMessageId = pending.replyTo?.id
                )
            }
        }
    }
}
