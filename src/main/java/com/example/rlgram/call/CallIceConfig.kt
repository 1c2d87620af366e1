package com.example.rlgram.call

import com.example.rlgram.network.RetrofitClient
import org.webrtc.PeerConnection

/**
 * ICE servers from GET config/webrtc. A failed load gives an empty list, so the call still starts
 * with host candidates only.
 */
object CallIceConfig {
    @Volatile
    private var turnConfigured = false

    suspend fun loadIceServers(): List<PeerConnection.IceServer> {
        val servers = runCatching { RetrofitClient.api.getWebRtcConfig().body()?.iceServers }.getOrNull().orEmpty()
        turnConfigured = servers.any { server -> server.urls.any { it.startsWith("turn:") || it.startsWith("turns:") } }
        return servers.map { server ->
            PeerConnection.IceServer.builder(server.urls)
                .setUsername(server.username.orEmpty())
                .setPassword(server.credential.orEmpty())
                .createIceServer()
        }
    }

    /** Whether the last loaded list had a TURN server; without one, calls across NATs fail. */
    fun hasTurn(): Boolean = turnConfigured
}
