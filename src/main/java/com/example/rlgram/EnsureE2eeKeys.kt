/*
 * Hands the token that MainActivity.authToken gives for this state to
 * E2eeManager.ensureKeysUploaded.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableState
import com.example.rlgram.security.E2eeManager

internal suspend fun ensureE2eeKeys(authToken: MutableState<String>) {
    E2eeManager.ensureKeysUploaded(MainActivity.authToken(authToken))
}
