/*
 * Tests the caller side of an audio call from start to finish. A second socket.io client logs in
 * as the callee and queues every call_signal it gets. SocketManager connects as the caller and
 * sends the invite, and the callee accepts once the ringing listener reports the call id.
 * VideoCallScreen is then shown as initiator. The test checks the outgoing offer, the audio mode
 * during and after the call, the connected text after an answer, and dismissal after call_end.
 * awaitOnMain moves the Compose test clock frame by frame while socket events arrive on their own
 * thread.
 */
package com.example.rlgram.call

import android.content.Context
import android.media.AudioManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.example.rlgram.network.JwtUserId
import com.example.rlgram.network.NetworkConfig
import com.example.rlgram.network.SocketManager
import com.example.rlgram.network.newAccount
import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The caller's call screen: offer out after accept, answer in, connected, ended by the peer. */
@RunWith(RobolectricTestRunner::class)
class VideoCallScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Kept in a field so close can shut it after the test.
     */
    private var callee: Socket? = null


    /** Lets the 600 ms offer delay pass on the test clock while the socket answers on its own thread. */
    private fun awaitOnMain(condition: () -> Boolean) {
        // Up to 500 rounds, each sleeping 20 ms, so it gives up after at least 10 s of real time.
        repeat(500) {
            compose.mainClock.advanceTimeByFrame()
            compose.waitForIdle()
            if (condition()) return
            // Gives the socket thread real time to deliver events, which the test clock alone does
            // not.
            Thread.sleep(20)
        }
        throw AssertionError("condition not met")
    }

    @After
    fun close() {
        // SocketManager is shared, so it is disconnected so that later tests start without this
        // caller's connection.
        SocketManager.disconnect()
        callee?.close()
    }

    @Test
    fun acceptedCallConnectsAndEndsWhenThePeerHangsUp() {
        val (callId, calleeId, atCallee) = runBlocking {
            val caller = newAccount("caller")
            val peer = newAccount("callee")
            val events = LinkedBlockingQueue<JSONObject>()
            val online = CompletableDeferred<Unit>()
            // forceNew gives the callee its own connection instead of sharing one with another
            // socket to the same origin.
            callee = IO.socket(NetworkConfig.socketOrigin(), IO.Options().apply {
                path = NetworkConfig.socketIoPath()
                forceNew = true
                // The socket auth takes the raw token without the "Bearer " prefix.
                auth = mapOf("token" to peer.removePrefix("Bearer "))
            }).apply {
                on("connect") { online.complete(Unit) }
                // Events arrive on the socket thread; the blocking queue hands them over to the
                // test thread.
                on("call_signal") { events.put(it[0] as JSONObject) }
                connect()
            }
            // The callee must be online before the invite is sent.
            withTimeout(5_000) { online.await() }
            val ringing = CompletableDeferred<String>()
            SocketManager.connect(caller)
            // The listener is registered before inviteCall, so the ringing event that carries the
            // call id cannot be missed.
            SocketManager.addCallRingingListener { id, _ -> ringing.complete(id) }
            SocketManager.inviteCall(JwtUserId.fromBearerToken(peer), video = false)
            val id = withTimeout(5_000) { ringing.await() }
            callee!!.emit("call_accept", JSONObject().put("callId", id))
            Triple(id, JwtUserId.fromBearerToken(peer), events)
        }
        // Becomes true through the screen's dismiss callback and removes the screen from
        // composition.
        var dismissed by mutableStateOf(false)
        compose.setContent {
            if (!dismissed) {
                VideoCallScreen(ActiveCallUi(callId, calleeId, "Борис", isInitiator = true, isVideo = false), false) { dismissed = true }
            }
        }
        // isVideo is false, so the screen is titled as an audio call.
        compose.onNodeWithText("Аудиозвонок").assertExists()

        awaitOnMain { atCallee.isNotEmpty() }
        val offer = atCallee.poll()!!
        assertEquals("offer", offer.getString("type"))
        // An audio-only offer must still carry an "m=audio" media line.
        assertTrue(offer.getString("sdp").contains("m=audio"))
        val audio = context.getSystemService(AudioManager::class.java)!!
        // The screen switches the audio mode to in-communication while the call runs.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)

        // A bare SDP is sent as the answer; the test then expects the connected text.
        callee!!.emit("call_signal", JSONObject().put("callId", callId).put("type", "answer").put("sdp", "v=0\r\n"))
        awaitOnMain { compose.onAllNodes(hasText("Связь установлена")).fetchSemanticsNodes().isNotEmpty() }

        callee!!.emit("call_end", JSONObject().put("callId", callId))
        awaitOnMain { dismissed }
        compose.waitForIdle()
        // After the peer hangs up and the screen is gone, the audio mode is back to normal.
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }
}
