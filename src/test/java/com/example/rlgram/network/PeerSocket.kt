/*
 * Stands in tests for another user's device. The constructor opens its own socket.io connection
 * with the given token, blocks up to 5 s for it, and records every named event with its first JSON
 * argument. await polls that list every 50 ms, while emit and close pass straight to the socket.
 */
package com.example.rlgram.network

import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** Another user's device: a plain socket.io client that records the events named. */
class PeerSocket(token: String, vararg events: String) {
    /**
     * Copy-on-write, so the socket's callback threads can append while await iterates.
     */
    val received = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    val socket: Socket = IO.socket(NetworkConfig.socketOrigin(), IO.Options().apply {
        path = NetworkConfig.socketIoPath()
        // forceNew gives a separate connection even when another socket to the same origin is open
        // in the process.
        forceNew = true
        auth = mapOf("token" to token.removePrefix("Bearer "))
    })

    init {
        // An event without a JSON first argument is stored with an empty object, so every entry
        // has the same shape.
        for (event in events) socket.on(event) { received += event to (it.getOrNull(0) as? JSONObject ?: JSONObject()) }
        val online = CountDownLatch(1)
        // Listeners are attached before connect, so no early event is missed.
        socket.on(Socket.EVENT_CONNECT) { online.countDown() }
        socket.connect()
        check(online.await(5, TimeUnit.SECONDS)) { "peer socket did not connect" }
    }

    /** Waits up to 10 s for an event that [match] accepts. */
    fun await(event: String, match: (JSONObject) -> Boolean = { true }): JSONObject {
        val until = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < until) {
            // The search always scans all received events, so an event an earlier await already
            // returned can match again.
            received.firstOrNull { it.first == event && match(it.second) }?.let { return it.second }
            Thread.sleep(50)
        }
        error("no $event at the peer")
    }

    fun emit(event: String, data: JSONObject) { socket.emit(event, data) }

    fun close() { socket.close() }
}
