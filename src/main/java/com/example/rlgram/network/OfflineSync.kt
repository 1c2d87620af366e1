/*
 * Sends messages held in OfflineMessageQueue over SocketManager and reports which client ids the
 * server acknowledged or rejected. bindAckListeners routes socket message and error events to
 * completeAck, which resolves the deferred waiting in pendingAcks under that id and publishes the
 * id on sentClientIds or failedClientIds. flushQueue and enqueueOrSend both register a deferred
 * before sending, so an ACK that arrives straight after the send finds it. A queued message is
 * removed only after a true ACK, and flushMutex lets one flush run at a time.
 */
package com.example.rlgram.network

import android.content.Context
import com.example.rlgram.data.OfflineMessageQueue
import com.example.rlgram.data.QueuedMessage
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Flushes [OfflineMessageQueue] when the socket is online and emits delivery ACKs.
 */
object OfflineSync {

    /**
     * Keyed by client message id; an entry is added just before a send and removed when its ACK
     * arrives or the wait ends.
     */
    private val pendingAcks = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()
    private val flushMutex = Mutex()

    /**
     * completeAck uses tryEmit, which drops an id instead of suspending when this 64-slot buffer
     * is full.
     */
    private val _sentClientIds = MutableSharedFlow<String>(extraBufferCapacity = 64)
    val sentClientIds: SharedFlow<String> = _sentClientIds.asSharedFlow()

    private val _failedClientIds = MutableSharedFlow<String>(extraBufferCapacity = 32)
    val failedClientIds: SharedFlow<String> = _failedClientIds.asSharedFlow()

    /** Reset by [SocketManager.disconnect], which drops every listener, so the next bind registers again. */
    internal var ackListenerBound = false

    /**
     * Synchronized so two callers can't both see the flag false and register the listeners twice.
     */
    @Synchronized
    fun bindAckListeners() {
        // Guard keeps listeners registered once per connection, however often flush or enqueue run.
        if (ackListenerBound) return
        ackListenerBound = true
        SocketManager.addMessageListener { data ->
            data.clientMessageId?.takeIf { it.isNotBlank() }?.let { completeAck(it, success = true) }
        }
        SocketManager.addMessageErrorListener { err ->
            err.clientMessageId?.takeIf { it.isNotBlank() }?.let { completeAck(it, success = false) }
        }
    }

    /**
     * The id is still emitted when no deferred is waiting, for example for an ACK that arrives
     * after flushQueue has timed out.
     */
    private fun completeAck(clientId: String, success: Boolean) {
        pendingAcks.remove(clientId)?.complete(success)
        if (success) {
            _sentClientIds.tryEmit(clientId)
        } else {
            _failedClientIds.tryEmit(clientId)
        }
    }

    /**
     * Lets a caller that learns of delivery another way drop the queued copy and wake any waiter.
     */
    fun markAcked(context: Context, clientId: String) {
        OfflineMessageQueue.remove(context, clientId)
        completeAck(clientId, success = true)
    }

    /**
     * Sends each queued message in order; waits for ACK before removing it from the queue.
     */
    suspend fun flushQueue(context: Context, authToken: String) {
        bindAckListeners()
        if (authToken.isBlank()) return
        if (NetworkConnectivity.state.value != NetworkUiState.Online) return

        flushMutex.withLock {
            val queued = OfflineMessageQueue.loadAll(context)
            for (item in queued) {
                // Rechecked for each item so a drop mid-flush stops sending; the unsent items stay
                // queued for the next flush.
                if (NetworkConnectivity.state.value != NetworkUiState.Online) break
                val deferred = CompletableDeferred<Boolean>()
                pendingAcks[item.clientId] = deferred
                SocketManager.sendMessage(
                    item.encryptedText,
                    item.clientId,
                    item.receiverId,
                    item.conversationId,
                    item.replyToMessageId,
                )
                // A timeout yields null and a server error yields false; both count as not acked
                // and leave the message queued.
                val acked = withTimeoutOrNull(12_000) { deferred.await() } == true
                pendingAcks.remove(item.clientId)
                if (acked) {
                    OfflineMessageQueue.remove(context, item.clientId)
                    _sentClientIds.emit(item.clientId)
                } else {
                    delay(400)
                }
            }
        }
    }

    /**
     * Enqueue for delivery; if online, also sends immediately and removes on ACK.
     */
    fun enqueueOrSend(
        context: Context,
        message: QueuedMessage,
        sendNow: () -> Unit,
    ) {
        bindAckListeners()
        OfflineMessageQueue.enqueue(context, message)
        // Only Offline skips the immediate send; any other state still sends, with the queued copy
        // kept as fallback.
        if (NetworkConnectivity.state.value == NetworkUiState.Offline) return

        val deferred = CompletableDeferred<Boolean>()
        pendingAcks[message.clientId] = deferred
        sendNow()
        // getCompleted throws if the deferred was cancelled, so runCatching counts that as failure
        // and the message stays queued.
        deferred.invokeOnCompletion {
            val ok = runCatching { deferred.getCompleted() }.getOrDefault(false)
            if (ok) {
                OfflineMessageQueue.remove(context, message.clientId)
            }
            pendingAcks.remove(message.clientId)
        }
    }
}
