/*
 * Compose effect result that removes the given PIN observer from its lifecycle when the effect is
 * disposed, so it receives no further events.
 */
package com.example.rlgram

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class PinObserverDisposable(
    private val lifecycle: Lifecycle,
    private val pinObserver: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(pinObserver)
    }
}
