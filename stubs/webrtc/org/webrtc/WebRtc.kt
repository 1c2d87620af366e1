// Stand-in for io.getstream:stream-webrtc-android (package org.webrtc), whose native libraries run on
// Android devices only. It holds just the members the app calls (call/WebRtcCallEngine.kt,
// call/VideoCallScreen.kt, call/CallIceConfig.kt). No media flows: a peer connection builds its SDP
// from the tracks added to it, answers only after a remote offer, and reports ICE as connected once
// both descriptions are set. Cameras are the ones Android's CameraManager lists; capturers send no frames.
package org.webrtc

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.SurfaceView

class EglBase private constructor() {
    interface Context

    val eglBaseContext: Context = object : Context {}

    fun release() = Unit

    companion object {
        fun create(): EglBase = EglBase()
    }
}

object RendererCommon {
    interface RendererEvents
}

interface VideoSink

interface CapturerObserver

interface VideoEncoderFactory

interface VideoDecoderFactory

class DefaultVideoEncoderFactory(
    context: EglBase.Context?,
    enableIntelVp8Encoder: Boolean,
    enableH264HighProfile: Boolean,
) : VideoEncoderFactory

class DefaultVideoDecoderFactory(context: EglBase.Context?) : VideoDecoderFactory

open class MediaStreamTrack(val id: String, val kind: String) {
    private var enabled = true

    /**
     * Always returns true after storing the flag, which nothing reads; the library passes the
     * change to the native track and returns its result.
     */
    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }

    /**
     * Does nothing here, where the library frees the native track.
     */
    fun dispose() = Unit
}

class AudioTrack(id: String) : MediaStreamTrack(id, "audio")

class VideoTrack(id: String) : MediaStreamTrack(id, "video") {
    private val sinks = mutableSetOf<VideoSink>()

    fun addSink(sink: VideoSink) {
        sinks += sink
    }

    fun removeSink(sink: VideoSink) {
        sinks -= sink
    }
}

class AudioSource {
    fun dispose() = Unit
}

class VideoSource(val isScreencast: Boolean) {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}

    fun dispose() = Unit
}

class MediaStream

class DataChannel

class RtpReceiver(private val track: MediaStreamTrack?) {
    fun track(): MediaStreamTrack? = track
}

class RtpSender

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    val mandatory: MutableList<KeyValuePair> = mutableListOf()
}

class SessionDescription(val type: Type, val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER }
}

class IceCandidate(val sdpMid: String?, val sdpMLineIndex: Int, val sdp: String)

interface SdpObserver {
    fun onCreateSuccess(description: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class SurfaceTextureHelper private constructor() {
    fun dispose() = Unit

    companion object {
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper =
            SurfaceTextureHelper()
    }
}

interface VideoCapturer {
    val isScreencast: Boolean
    fun initialize(helper: SurfaceTextureHelper?, context: Context, observer: CapturerObserver?)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun dispose()
}

/** Lists the cameras that Android's CameraManager reports. */
class Camera2Enumerator(context: Context) {
    private val cameras = context.getSystemService(CameraManager::class.java)

    val deviceNames: Array<String> get() = cameras?.cameraIdList ?: emptyArray()

    fun isFrontFacing(deviceName: String): Boolean =
        cameras?.getCameraCharacteristics(deviceName)?.get(CameraCharacteristics.LENS_FACING) ==
            CameraCharacteristics.LENS_FACING_FRONT

    /**
     * Returns null for a name that CameraManager does not list, whereas the library builds a
     * Camera2Capturer for any name it is given.
     */
    fun createCapturer(deviceName: String, eventsHandler: Any?): VideoCapturer? =
        if (deviceName in deviceNames) CameraCapturer() else null

    private class CameraCapturer : VideoCapturer {
        private var capturing = false
        override val isScreencast = false
        override fun initialize(helper: SurfaceTextureHelper?, context: Context, observer: CapturerObserver?) = Unit
        override fun startCapture(width: Int, height: Int, framerate: Int) {
            capturing = true
        }
        override fun stopCapture() {
            capturing = false
        }
        override fun dispose() = Unit
    }
}

/** A SurfaceView that video tracks can name as a sink; nothing is drawn. */
class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    private var mirror = false

    /**
     * Does nothing, while the library's init sets up an EGL renderer on the shared context.
     */
    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) = Unit

    fun setMirror(mirror: Boolean) {
        this.mirror = mirror
    }

    fun setEnableHardwareScaler(enabled: Boolean) = Unit

    fun release() = Unit
}
