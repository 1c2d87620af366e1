// Stand-in for org.webrtc.PeerConnection and PeerConnectionFactory (see WebRtc.kt): descriptions are
// built from the local tracks, no packets are sent.
package org.webrtc

import android.content.Context
import org.webrtc.audio.AudioDeviceModule

class PeerConnection internal constructor(
    private val configuration: RTCConfiguration,
    private val observer: Observer,
) {
    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(username: String) = apply { this.username = username }
            fun setPassword(password: String) = apply { this.password = password }
            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            fun builder(urls: List<String>) = Builder(urls)
        }
    }

    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.PLAN_B
        var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    interface Observer {
        fun onSignalingChange(state: SignalingState?)
        fun onIceConnectionChange(state: IceConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate?)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(dataChannel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?)
    }

    private val tracks = mutableListOf<MediaStreamTrack>()
    private val remoteCandidates = mutableListOf<IceCandidate>()
    private var localDescription: SessionDescription? = null
    private var remoteDescription: SessionDescription? = null
    private var iceConnectionState = IceConnectionState.NEW

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        tracks += track
        return RtpSender()
    }

    private fun describe(type: SessionDescription.Type): SessionDescription {
        val media = tracks.mapIndexed { mid, track -> "m=${track.kind} 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:$mid\r\na=msid:stream0 ${track.id}\r\n" }
        return SessionDescription(type, "v=0\r\no=- ${System.identityHashCode(this)} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" + media.joinToString(""))
    }

    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) =
        sdpObserver.onCreateSuccess(describe(SessionDescription.Type.OFFER))

    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        if (remoteDescription?.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("no remote offer")
        } else {
            sdpObserver.onCreateSuccess(describe(SessionDescription.Type.ANSWER))
        }
    }

    fun setLocalDescription(sdpObserver: SdpObserver, description: SessionDescription) {
        localDescription = description
        sdpObserver.onSetSuccess()
        connectWhenNegotiated()
    }

    fun setRemoteDescription(sdpObserver: SdpObserver, description: SessionDescription) {
        remoteDescription = description
        sdpObserver.onSetSuccess()
        connectWhenNegotiated()
    }

    private fun connectWhenNegotiated() {
        if (localDescription == null || remoteDescription == null || iceConnectionState != IceConnectionState.NEW) return
        iceConnectionState = IceConnectionState.CHECKING
        observer.onIceConnectionChange(IceConnectionState.CHECKING)
        iceConnectionState = IceConnectionState.CONNECTED
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        remoteCandidates += candidate
        return true
    }

    fun close() {
        if (iceConnectionState == IceConnectionState.CLOSED) return
        iceConnectionState = IceConnectionState.CLOSED
        observer.onIceConnectionChange(IceConnectionState.CLOSED)
    }

    fun dispose() = Unit
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor(private val context: Context) {
            fun setEnableInternalTracer(enable: Boolean) = this
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            fun builder(context: Context) = Builder(context)
        }
    }

    class Builder internal constructor() {
        fun setAudioDeviceModule(module: AudioDeviceModule) = this
        fun setVideoEncoderFactory(factory: VideoEncoderFactory) = this
        fun setVideoDecoderFactory(factory: VideoDecoderFactory) = this
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory()
        }
    }

    fun createPeerConnection(configuration: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(configuration, observer)

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)

    fun createVideoSource(isScreencast: Boolean) = VideoSource(isScreencast)

    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id)

    fun dispose() = Unit

    companion object {
        @Volatile
        private var initialized = false

        fun initialize(options: InitializationOptions) {
            initialized = true
        }

        fun builder() = Builder()
    }
}
