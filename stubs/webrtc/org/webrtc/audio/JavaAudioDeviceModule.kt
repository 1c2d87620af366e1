// Stand-in for org.webrtc.audio (see ../WebRtc.kt): no audio device is opened, so the playout
// callbacks never fire.
package org.webrtc.audio

import android.content.Context

interface AudioDeviceModule {
    fun release()
}

class JavaAudioDeviceModule private constructor(private val callback: AudioTrackStateCallback?) : AudioDeviceModule {
    interface AudioTrackStateCallback {
        fun onWebRtcAudioTrackStart()
        fun onWebRtcAudioTrackStop()
    }

    class Builder internal constructor(private val context: Context) {
        private var callback: AudioTrackStateCallback? = null
        fun setAudioTrackStateCallback(callback: AudioTrackStateCallback) = apply { this.callback = callback }
        fun createAudioDeviceModule(): JavaAudioDeviceModule = JavaAudioDeviceModule(callback)
    }

    /**
     * Does nothing here, while the library's release frees the native audio device module.
     */
    override fun release() = Unit

    companion object {
        fun builder(context: Context) = Builder(context)
    }
}
