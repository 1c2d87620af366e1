/*
 * Compose effect result whose dispose() does nothing; no listener is removed.
 */
package com.example.rlgram

import androidx.compose.runtime.DisposableEffectResult

internal class MessageListenerNoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
