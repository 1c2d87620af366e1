/*
 * Sends a message through OfflineSync over the app's socket and waits for the server's ack, which
 * appears on OfflineSync.sentClientIds. sendQueued subscribes to the acks before sending, so an
 * early ack is not lost, and then checks that the offline queue no longer holds the client id. The
 * second test reconnects as a different account to check that acks keep arriving after a
 * disconnect.
 */
package com.example.rlgram.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.rlgram.data.OfflineMessageQueue
import com.example.rlgram.data.QueuedMessage
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sending over socket.io: the queued message leaves the offline queue once the server acks it. */
@RunWith(RobolectricTestRunner::class)
class MessagingSocketTest {
    private val context: Context = ApplicationProvider.getApplicationContext()


    @After
    fun closeSocket() = SocketManager.disconnect()

    /**
     * sender and peer are bearer tokens; the peer only supplies the receiver id.
     */
    private suspend fun sendQueued(sender: String, peer: String) {
        val peerId = JwtUserId.fromBearerToken(peer)
        SocketManager.connect(sender)
        // The client id is unique per call, so acks from an earlier send cannot match. The
        // encrypted text is sent unchanged, and the peer's dialog shows it later.
        val message = QueuedMessage("c-" + System.nanoTime(), 0, peerId, "шифротекст", "привет")
        val acked = OfflineSync.sentClientIds

        withTimeout(10_000) {
            // UNDISPATCHED runs the collector up to its first suspension at once, so it is already
            // listening when enqueueOrSend can trigger the ack.
            val ack = async(start = CoroutineStart.UNDISPATCHED) { acked.first { it == message.clientId } }
            // The lambda is how OfflineSync sends the message when it decides to, passing the
            // message's own fields.
            OfflineSync.enqueueOrSend(context, message) {
                SocketManager.sendMessage(message.encryptedText, message.clientId, message.receiverId)
            }
            ack.await()
        }

        // After the ack the queue must hold no entry with this client id, whether or not it was
        // stored first.
        assertTrue(OfflineMessageQueue.loadAll(context).none { it.clientId == message.clientId })
    }

    @Test
    fun queuedMessageIsSentAckedAndReachesThePeer() = runBlocking {
        val peer = newAccount("peer")
        sendQueued(newAccount("sender"), peer)
        // single() also asserts that the peer has exactly one dialog, the one from this sender.
        val dialog = RetrofitClient.api.getDialogs(peer).body()!!.dialogs.single()
        assertEquals("шифротекст", dialog.last_message)
        // One unread message, since the peer never read it.
        assertEquals(1, dialog.unread_count)
    }

    @Test
    fun acksStillArriveAfterLogoutAndNewLogin() = runBlocking {
        val peer = newAccount("peer")
        sendQueued(newAccount("first"), peer)
        SocketManager.disconnect()
        sendQueued(newAccount("second"), peer)
    }
}
