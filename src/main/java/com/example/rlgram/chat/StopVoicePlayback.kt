/*
 * Stops voice message playback by delegating to VoiceMessagePlayer.
 */
package com.example.rlgram.chat

internal fun stopVoicePlayback() {
    VoiceMessagePlayer.stop()
}
