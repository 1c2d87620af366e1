/*
 * Compose effect result whose dispose() does nothing and removes no listeners.
 */
package com.example.rlgram

import androidx.compose.runtime.DisposableEffectResult

internal class CallListenersNoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
