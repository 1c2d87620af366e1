/*
 * Compose effect result whose dispose() does nothing; no observer is removed.
 */
package com.example.rlgram

import androidx.compose.runtime.DisposableEffectResult

internal class PinObserverNoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
