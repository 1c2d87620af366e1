/*
 * Reports activity to the PIN manager while signed in.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.rlgram.security.PinManager

internal suspend fun pinActivityTouch(
    latestAuthToken: State<String>,
    currentScreen: MutableState<String>
) {
    // Skipped on the lock screen, so taps there never count as activity.
    if (latestAuthToken.value.isNotEmpty() && currentScreen.value != "pinLock") {
        PinManager.touchActivity()
    }
}
