/*
 * Compose effect cleanup that calls CallAudioRoute.release() when its effect is disposed.
 */
package com.example.rlgram.call

import androidx.compose.runtime.DisposableEffectResult

class ReleaseCallAudioRoute : DisposableEffectResult {
    override fun dispose() {
        CallAudioRoute.release()
    }
}
