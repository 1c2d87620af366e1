/*
 * Holds the list of ICE servers parsed from a WebRTC configuration response.
 */
package com.example.rlgram.network

data class WebRtcConfigResponse(
    val iceServers: List<IceServerConfigDto>
)
