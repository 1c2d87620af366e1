/*
 * Locks the PIN session only when an auth token is present, PIN is enabled and lock-on-background
 * is set; if any check fails, the routine returns without changing anything.
 */
package com.example.rlgram

import androidx.compose.runtime.State
import com.example.rlgram.security.PinManager

internal class PinLockCheckRoutine(
    private val hostActivity: MainActivity,
    private val latestAuthToken: State<String>
) {
    suspend operator fun invoke() {
        if (MainActivity.readLatestAuthToken(latestAuthToken).isEmpty()) {
            return
        }
        if (!PinManager.isEnabled(hostActivity)) {
            return
        }
        if (PinManager.lockOnBackground(hostActivity)) {
            PinManager.lockSession(hostActivity)
        }
    }
}
