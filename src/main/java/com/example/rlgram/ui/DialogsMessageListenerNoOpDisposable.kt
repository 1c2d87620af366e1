/*
 * Disposable effect result whose dispose does nothing, for effects that have nothing to undo.
 */
package com.example.rlgram.ui

import androidx.compose.runtime.DisposableEffectResult

internal class DialogsMessageListenerNoOpDisposable : DisposableEffectResult {
    override fun dispose(): Unit = Unit
}
