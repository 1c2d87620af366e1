package com.example.rlgram.call

import android.content.Context
import android.media.AudioManager

/**
 * Puts the audio system in call mode for the time of a call and keeps the chosen speaker route;
 * release restores the mode found at attach.
 */
object CallAudioRoute {
    private var audioManager: AudioManager? = null
    private var previousMode = AudioManager.MODE_NORMAL
    private var speakerOn = false

    fun attach(context: Context) {
        val manager = context.applicationContext.getSystemService(AudioManager::class.java) ?: return
        if (audioManager == null) previousMode = manager.mode
        audioManager = manager
        manager.mode = AudioManager.MODE_IN_COMMUNICATION
    }

    fun setSpeakerphone(enabled: Boolean) {
        speakerOn = enabled
        reapplySpeaker()
    }

    /** Applies the chosen route again; the call's audio track can reset it when it starts. */
    fun reapplySpeaker() {
        @Suppress("DEPRECATION")
        audioManager?.isSpeakerphoneOn = speakerOn
    }

    fun release() {
        val manager = audioManager ?: return
        @Suppress("DEPRECATION")
        manager.isSpeakerphoneOn = false
        manager.mode = previousMode
        audioManager = null
        speakerOn = false
    }
}
