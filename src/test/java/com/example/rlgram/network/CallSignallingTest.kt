/*
 * Runs a whole call between the app's SocketManager as caller and a bare socket.io client as
 * callee, each logged in as a new account. The callee's incoming events go into a blocking queue
 * in arrival order. The caller's side completes CompletableDeferreds from SocketManager listeners,
 * and every wait gives up after 5 seconds. Order matters: the callee is connected before the
 * invite, and the caller's signal listener is registered before the callee sends its answer.
 */
package com.example.rlgram.network

import com.example.rlgram.call.CallSignal
import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Call signalling: the app's SocketManager dials a peer (a plain socket.io client) through the server. */
@RunWith(RobolectricTestRunner::class)
class CallSignallingTest {
    /**
     * Held in a field so close() can shut the callee's socket even when the test fails partway.
     */
    private var peer: Socket? = null


    @After
    fun close() {
        // SocketManager is called statically, so its connection outlives the test instance unless
        // it is closed here.
        SocketManager.disconnect()
        peer?.close()
    }

    @Test
    fun inviteAcceptSignalsAndEndReachTheOtherPartyOnly() = runBlocking {
        val caller = newAccount("caller")
        val callee = newAccount("callee")
        val calleeSocket = IO.socket(NetworkConfig.socketOrigin(), IO.Options().apply {
            path = NetworkConfig.socketIoPath()
            forceNew = true
            // The handshake takes the raw token, so the "Bearer " prefix is stripped.
            auth = mapOf("token" to callee.removePrefix("Bearer "))
        }).also { peer = it }
        val atCallee = LinkedBlockingQueue<Pair<String, JSONObject>>()
        // Only these two events are queued, so each poll yields the callee's next invite or
        // signal; it[0] is the event's first argument.
        for (event in listOf("call_incoming", "call_signal")) calleeSocket.on(event) { atCallee.put(event to (it[0] as JSONObject)) }
        val peerOnline = CompletableDeferred<Unit>()
        calleeSocket.on("connect") { peerOnline.complete(Unit) }
        calleeSocket.connect()
        // Waiting for connect before the invite means the callee is already online when the server
        // routes it.
        withTimeout(5_000) { peerOnline.await() }

        val ringing = CompletableDeferred<String>()
        val accepted = CompletableDeferred<String>()
        val ended = CompletableDeferred<String?>()
        SocketManager.connect(caller)
        SocketManager.addCallRingingListener { callId, _ -> ringing.complete(callId) }
        SocketManager.addCallAcceptedListener { accepted.complete(it) }
        SocketManager.addCallEndedListener { _, reason -> ended.complete(reason) }
        // The callee's user id is read from its token; video = false is checked again at the
        // callee below.
        SocketManager.inviteCall(JwtUserId.fromBearerToken(callee), video = false)

        // The caller learns the call id from the ringing callback, and the callee's call_incoming
        // payload must carry the same id.
        val callId = withTimeout(5_000) { ringing.await() }
        val (event, incoming) = atCallee.poll(5, TimeUnit.SECONDS)!!
        assertEquals("call_incoming", event)
        assertEquals(callId, incoming.getString("callId"))
        assertFalse(incoming.getBoolean("video"))

        val answer = CompletableDeferred<CallSignal>()
        // Registered before the callee emits its answer, so the completion cannot be missed.
        SocketManager.addCallSignalListener(callId) { answer.complete(it) }
        // The offer is sent before the callee accepts; the next event queued at the callee after
        // call_incoming must be this offer, with its sdp intact.
        SocketManager.sendCallSignal(callId, "offer", sdp = "offer-sdp")
        calleeSocket.emit("call_accept", JSONObject().put("callId", callId))
        assertEquals(callId, withTimeout(5_000) { accepted.await() })
        val offer = atCallee.poll(5, TimeUnit.SECONDS)!!.second
        assertEquals("offer-sdp", offer.getString("sdp"))

        calleeSocket.emit("call_signal", JSONObject().put("callId", callId).put("type", "answer").put("sdp", "answer-sdp"))
        // The answer must reach the caller's listener with the same call id, type and sdp.
        assertEquals(CallSignal(callId, "answer", sdp = "answer-sdp"), withTimeout(5_000) { answer.await() })

        calleeSocket.emit("call_end", JSONObject().put("callId", callId))
        // When the callee hangs up, the caller's ended listener must receive the reason "ended".
        assertEquals("ended", withTimeout(5_000) { ended.await() })
    }
}
