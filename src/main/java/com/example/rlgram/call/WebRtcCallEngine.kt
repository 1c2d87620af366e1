/*
 * Wraps one WebRTC peer connection for an audio or video call. It turns local SDP and ICE events
 * into CallSignal values for onSignal, and it applies incoming signals passed to
 * handleRemoteSignal. Mutable call state is read and written on the main thread through runOnMain,
 * and WebRTC callbacks arriving on other threads hop back there first. The peer connection is
 * built lazily by ensurePeerConnection, createOffer or handleRemoteSignal. Building it also starts
 * the microphone track and, for video calls, the camera track. Remote ICE candidates are held
 * until a remote description is in place, and release tears everything down once and then
 * suppresses further status and signal callbacks.
 */
package com.example.rlgram.call

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * videoEnabled decides for the engine's whole life whether EGL, video codecs, a camera track and
 * renderers exist at all. onSignal and onStatus are invoked only on the main thread, through
 * postSignal and postStatus.
 */
class WebRtcCallEngine(
    context: Context,
    private val videoEnabled: Boolean,
    private val iceServers: List<PeerConnection.IceServer>,
    private val onSignal: (CallSignal) -> Unit,
    private val onStatus: (String) -> Unit
) {
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set once by release. createPeerConnectionIfNeeded and the renderer attach methods check it,
     * so a released engine does not rebuild media or views.
     */
    private val released = AtomicBoolean(false)

    /**
     * Created only for video calls. Its context is shared by the codec factories, the capture
     * helper and every renderer, and release frees it last.
     */
    val eglBase: EglBase? = if (videoEnabled) EglBase.create() else null

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this global
     * initialization happens before the audio device module and factory below are built.
     */
    init {
        ensurePeerFactoryInitialized(appContext)
    }

    private val audioDeviceModule: JavaAudioDeviceModule =
        JavaAudioDeviceModule.builder(appContext)
            .setAudioTrackStateCallback(
                object : JavaAudioDeviceModule.AudioTrackStateCallback {
                    // Each time WebRTC starts audio playout, the speaker choice held by
                    // CallAudioRoute is applied again.
                    override fun onWebRtcAudioTrackStart() {
                        CallAudioRoute.reapplySpeaker()
                    }

                    override fun onWebRtcAudioTrackStop() = Unit
                }
            )
            .createAudioDeviceModule()

    /**
     * Video codecs are installed only for video calls. The two true flags of
     * DefaultVideoEncoderFactory enable the Intel VP8 encoder and H.264 High Profile.
     */
    private val factory: PeerConnectionFactory =
        PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioDeviceModule)
            .apply {
                if (videoEnabled && eglBase != null) {
                    setVideoEncoderFactory(
                        DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true)
                    )
                    setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
                }
            }
            .createPeerConnectionFactory()

    private var peerConnection: PeerConnection? = null
    private var localVideoTrack: VideoTrack? = null
    private var localAudioTrack: AudioTrack? = null
    private var remoteVideoTrack: VideoTrack? = null
    private var localVideoSource: VideoSource? = null
    private var localAudioSource: AudioSource? = null
    private var videoCapturer: VideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var localRenderer: SurfaceViewRenderer? = null
    private var remoteRenderer: SurfaceViewRenderer? = null
    /**
     * Stays false until a remote offer or answer has been applied, and only release resets it.
     * While it is false, incoming candidates wait in pendingIceCandidates.
     */
    private var remoteDescriptionSet = false
    private val pendingIceCandidates = mutableListOf<IceCandidate>()

    /**
     * Audio calls ignore this. The view may be attached before or after the local track exists,
     * because whichever happens second performs the binding.
     */
    fun attachLocalRenderer(view: SurfaceViewRenderer) {
        if (!videoEnabled || eglBase == null) return
        runOnMain {
            if (released.get()) return@runOnMain
            localRenderer = view
            // The local preview is mirrored and drawn as a media overlay so it sits above the
            // remote surface.
            initRendererIfNeeded(view, mirror = true, overlay = true)
            bindLocalVideoToRenderer()
        }
    }

    fun attachRemoteRenderer(view: SurfaceViewRenderer) {
        if (!videoEnabled || eglBase == null) return
        runOnMain {
            if (released.get()) return@runOnMain
            remoteRenderer = view
            initRendererIfNeeded(view, mirror = false, overlay = false)
            bindRemoteVideoToRenderer()
        }
    }

    /**
     * Re-adds the current tracks to the currently attached views. Calling it repeatedly is
     * harmless because binding removes the sink before adding it.
     */
    fun refreshVideoBindings() {
        if (!videoEnabled) return
        runOnMain {
            bindLocalVideoToRenderer()
            bindRemoteVideoToRenderer()
        }
    }

    private fun initRendererIfNeeded(view: SurfaceViewRenderer, mirror: Boolean, overlay: Boolean) {
        // Each view is initialized at most once per engine and is remembered so that release can
        // free it.
        if (eglBase == null || view in initializedRenderers) return
        view.init(eglBase.eglBaseContext, null)
        view.setMirror(mirror)
        view.setEnableHardwareScaler(true)
        if (overlay) {
            view.setZOrderMediaOverlay(true)
        }
        initializedRenderers += view
    }

    private fun bindLocalVideoToRenderer() {
        val renderer = localRenderer ?: return
        localVideoTrack?.let { track ->
            track.removeSink(renderer)
            track.addSink(renderer)
        }
    }

    private fun bindRemoteVideoToRenderer() {
        val renderer = remoteRenderer ?: return
        remoteVideoTrack?.let { track ->
            track.removeSink(renderer)
            track.addSink(renderer)
        }
    }

    /**
     * Disabling the track keeps the audio sender in place while sending silence. Before media has
     * started there is no track, and the call does nothing.
     */
    fun setMicrophoneMuted(muted: Boolean) {
        runOnMain { localAudioTrack?.setEnabled(!muted) }
    }

    fun onSpeakerRouteChanged(enabled: Boolean) {
        CallAudioRoute.setSpeakerphone(enabled)
    }

    /**
     * Lets the caller start the microphone and camera preview before any signaling happens.
     */
    fun ensurePeerConnection() {
        runOnMain { createPeerConnectionIfNeeded() }
    }

    /**
     * The offer is sent only after setLocalDescription succeeds. A null description means nothing
     * is sent.
     */
    fun createOffer(callId: String) {
        runOnMain {
            createPeerConnectionIfNeeded()
            val pc = peerConnection ?: return@runOnMain
            pc.createOffer(object : SdpObserverAdapter() {
                override fun onCreateSuccess(description: SessionDescription?) {
                    val sdp = description ?: return
                    pc.setLocalDescription(object : SdpObserverAdapter() {
                        override fun onSetSuccess() {
                            postSignal(CallSignal(callId = callId, type = "offer", sdp = sdp.description))
                        }
                    }, sdp)
                }
            }, mediaConstraints())
        }
    }

    /**
     * Handles offer, answer and ice; any other type is ignored. An offer or answer without sdp, or
     * an ice signal without candidate, is dropped, even though the peer connection has already
     * been created.
     */
    fun handleRemoteSignal(signal: CallSignal) {
        runOnMain {
            createPeerConnectionIfNeeded()
            val pc = peerConnection ?: return@runOnMain
            when (signal.type) {
                "offer" -> {
                    val remote = SessionDescription(
                        SessionDescription.Type.OFFER,
                        signal.sdp ?: return@runOnMain
                    )
                    pc.setRemoteDescription(object : SdpObserverAdapter() {
                        override fun onSetSuccess() {
                            // This callback runs on the signaling thread; the candidate queue is
                            // only touched on the main thread.
                            runOnMain {
                                // Marking the description ready before answering flushes queued
                                // candidates as soon as the remote offer is in place.
                                markRemoteDescriptionReady()
                                createAnswerOnMain(signal.callId)
                            }
                        }
                    }, remote)
                }

                "answer" -> {
                    val remote = SessionDescription(
                        SessionDescription.Type.ANSWER,
                        signal.sdp ?: return@runOnMain
                    )
                    pc.setRemoteDescription(object : SdpObserverAdapter() {
                        override fun onSetSuccess() {
                            runOnMain { markRemoteDescriptionReady() }
                        }
                    }, remote)
                }

                "ice" -> {
                    val candidateSdp = signal.candidate ?: return@runOnMain
                    val ice = IceCandidate(
                        signal.sdpMid,
                        signal.sdpMLineIndex ?: 0,
                        candidateSdp
                    )
                    addIceCandidateSafe(ice)
                }
            }
        }
    }

    /**
     * Used for both offers and answers. It always asks to receive audio and asks to receive video
     * only in video calls.
     */
    private fun mediaConstraints(): MediaConstraints {
        return MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(
                MediaConstraints.KeyValuePair(
                    "OfferToReceiveVideo",
                    if (videoEnabled) "true" else "false"
                )
            )
        }
    }

    private fun createPeerConnectionIfNeeded() {
        if (released.get() || peerConnection != null) return

        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // With continual gathering, new local candidates keep arriving after the initial
            // gathering, and each one goes out through onIceCandidate.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }

        peerConnection = factory.createPeerConnection(
            rtcConfig,
            object : PeerConnection.Observer {
                override fun onSignalingChange(state: PeerConnection.SignalingState?) = Unit

                // Runs on a WebRTC thread. postStatus moves the text to the main thread, and on
                // CONNECTED or COMPLETED the speaker route is reapplied.
                override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                    postStatus(mapIceStatus(state))
                    if (state == PeerConnection.IceConnectionState.CONNECTED ||
                        state == PeerConnection.IceConnectionState.COMPLETED
                    ) {
                        CallAudioRoute.reapplySpeaker()
                    }
                }

                override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit

                override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) = Unit

                override fun onIceCandidate(candidate: IceCandidate?) {
                    val ice = candidate ?: return
                    // Candidates carry an empty callId; the ice branch of handleRemoteSignal never
                    // reads callId.
                    postSignal(
                        CallSignal(
                            callId = "",
                            type = "ice",
                            candidate = ice.sdp,
                            sdpMid = ice.sdpMid,
                            sdpMLineIndex = ice.sdpMLineIndex
                        )
                    )
                }

                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit

                override fun onAddStream(stream: MediaStream?) = Unit

                override fun onRemoveStream(stream: MediaStream?) = Unit

                override fun onDataChannel(dataChannel: DataChannel?) = Unit

                override fun onRenegotiationNeeded() = Unit

                // Only remote video needs a sink, so only video tracks are kept. The track is
                // stored on the main thread, and any renderer already attached is bound
                // immediately.
                override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {
                    val track = receiver?.track()
                    if (track is VideoTrack && videoEnabled) {
                        runOnMain {
                            remoteVideoTrack = track
                            bindRemoteVideoToRenderer()
                            postStatus("Видео подключено")
                        }
                    }
                }
            }
        )

        // Local media starts only once the connection exists. Both tracks share the stream id
        // "stream0", so the remote side sees them as one stream.
        startLocalMedia()
        localAudioTrack?.let { peerConnection?.addTrack(it, listOf("stream0")) }
        if (videoEnabled) {
            localVideoTrack?.let { peerConnection?.addTrack(it, listOf("stream0")) }
        }
    }

    private fun markRemoteDescriptionReady() {
        remoteDescriptionSet = true
        peerConnection?.let { pc ->
            pendingIceCandidates.toList().forEach { pc.addIceCandidate(it) }
            pendingIceCandidates.clear()
        }
    }

    // Candidates that arrive before the remote description is set are queued until it is.
    private fun addIceCandidateSafe(ice: IceCandidate) {
        // Example: an offer arrives, then two ice signals arrive before the posted onSetSuccess
        // work runs. Both candidates are queued, and markRemoteDescriptionReady adds them.
        if (!remoteDescriptionSet) {
            pendingIceCandidates += ice
            return
        }
        peerConnection?.addIceCandidate(ice)
    }

    /**
     * A null state and any state not listed fall back to the connecting text. The FAILED text
     * depends on whether CallIceConfig.hasTurn reports a TURN server.
     */
    private fun mapIceStatus(state: PeerConnection.IceConnectionState?): String {
        return when (state) {
            PeerConnection.IceConnectionState.NEW -> "Подключение…"
            PeerConnection.IceConnectionState.CHECKING -> "Соединение…"
            PeerConnection.IceConnectionState.CONNECTED,
            PeerConnection.IceConnectionState.COMPLETED -> "Связь установлена"
            PeerConnection.IceConnectionState.DISCONNECTED -> "Связь нестабильна…"
            PeerConnection.IceConnectionState.FAILED ->
                if (!CallIceConfig.hasTurn()) {
                    "Не удалось соединиться (на сервере нужен TURN)"
                } else {
                    "Не удалось соединиться — попробуйте ещё раз"
                }
            PeerConnection.IceConnectionState.CLOSED -> "Звонок завершён"
            else -> "Подключение…"
        }
    }

    private fun startLocalMedia() {
        // Each track is created at most once, so calling this again after media has started
        // changes nothing.
        if (localAudioTrack == null) {
            val audioSource = factory.createAudioSource(MediaConstraints())
            localAudioSource = audioSource
            localAudioTrack = factory.createAudioTrack("audio0", audioSource)
        }

        if (!videoEnabled) return
        if (localVideoTrack != null) return

        val enumerator = Camera2Enumerator(appContext)
        // Prefers a front-facing camera and otherwise takes the first camera listed. With no
        // camera, a status is posted and the call continues with audio only.
        val deviceName = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.firstOrNull()
        val capturer = deviceName?.let { enumerator.createCapturer(it, null) }
        if (capturer == null) {
            postStatus("Камера недоступна")
            return
        }
        videoCapturer = capturer
        // eglBase exists whenever videoEnabled is true, and this code is reached only in that
        // case.
        val eglContext = eglBase ?: return
        val source = factory.createVideoSource(capturer.isScreencast)
        val helper = SurfaceTextureHelper.create("CaptureThread", eglContext.eglBaseContext)
        surfaceTextureHelper = helper
        capturer.initialize(helper, appContext, source.capturerObserver)
        // Requests 640×480 at 24 frames per second.
        capturer.startCapture(640, 480, 24)
        localVideoSource = source
        localVideoTrack = factory.createVideoTrack("video0", source)
        // Covers a local view that was attached before the camera track existed.
        bindLocalVideoToRenderer()
    }

    /**
     * Called only from the offer path, after the remote offer has been applied. It mirrors
     * createOffer: the answer is sent once the local description is set.
     */
    private fun createAnswerOnMain(callId: String) {
        val pc = peerConnection ?: return
        pc.createAnswer(object : SdpObserverAdapter() {
            override fun onCreateSuccess(description: SessionDescription?) {
                val sdp = description ?: return
                pc.setLocalDescription(object : SdpObserverAdapter() {
                    override fun onSetSuccess() {
                        postSignal(CallSignal(callId = callId, type = "answer", sdp = sdp.description))
                    }
                }, sdp)
            }
        }, mediaConstraints())
    }

    fun release() {
        // compareAndSet lets only the first call proceed, and the actual teardown runs on the main
        // thread. Users of a resource are disposed before the objects they were built from:
        // capture before its helper, tracks before sources, the connection before the factory, and
        // EGL last.
        if (!released.compareAndSet(false, true)) return
        runOnMain {
            // An exception while stopping capture is swallowed so the rest of the teardown still
            // runs.
            runCatching { videoCapturer?.stopCapture() }
            videoCapturer?.dispose()
            videoCapturer = null
            surfaceTextureHelper?.dispose()
            surfaceTextureHelper = null
            localVideoTrack?.dispose()
            localAudioTrack?.dispose()
            localVideoSource?.dispose()
            localAudioSource?.dispose()
            localVideoTrack = null
            localAudioTrack = null
            localVideoSource = null
            localAudioSource = null
            peerConnection?.close()
            peerConnection?.dispose()
            peerConnection = null
            pendingIceCandidates.clear()
            remoteDescriptionSet = false
            factory.dispose()
            audioDeviceModule.release()
            initializedRenderers.forEach { renderer ->
                runCatching { renderer.release() }
            }
            initializedRenderers.clear()
            localRenderer = null
            remoteRenderer = null
            eglBase?.release()
        }
    }

    /**
     * Declared here but initialized during construction, before any method can use it.
     */
    private val initializedRenderers = mutableSetOf<SurfaceViewRenderer>()

    /**
     * Always posts, even from the main thread, so the callback runs after the current work. It is
     * dropped if release happens in between.
     */
    private fun postStatus(message: String) {
        mainHandler.post {
            if (!released.get()) {
                onStatus(message)
            }
        }
    }

    private fun postSignal(signal: CallSignal) {
        mainHandler.post {
            if (!released.get()) {
                onSignal(signal)
            }
        }
    }

    /**
     * On the main thread the block runs inline, which keeps it ordered with the caller; from any
     * other thread it is queued.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    companion object {
        private val factoryInitialized = AtomicBoolean(false)

        /**
         * Double-checked locking, so PeerConnectionFactory.initialize runs once per process no
         * matter how many engines are created.
         */
        private fun ensurePeerFactoryInitialized(context: Context) {
            if (factoryInitialized.get()) return
            synchronized(WebRtcCallEngine::class.java) {
                if (factoryInitialized.get()) return
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions
                        .builder(context)
                        .setEnableInternalTracer(false)
                        .createInitializationOptions()
                )
                factoryInitialized.set(true)
            }
        }
    }
}
