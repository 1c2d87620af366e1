/*
 * Turns a pending profile deeplink into the peerProfile screen for that user id, once the session
 * is ready and a token is present.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun openProfileDeeplink(
    activity: MainActivity,
    sessionReady: MutableState<Boolean>,
    authToken: MutableState<String>,
    pendingProfileDeeplink: State<Int>,
    profileViewUserId: MutableIntState,
    profileFromDeeplink: MutableState<Boolean>,
    currentScreen: MutableState<String>
) {
    // A pending id of 0 or below means no link is waiting.
    if (MainActivity.isSessionReady(sessionReady) && MainActivity.authToken(authToken).isNotBlank() && MainActivity.pendingProfileDeeplink(pendingProfileDeeplink) > 0) {
                MainActivity.setProfileViewUserId(profileViewUserId, MainActivity.pendingProfileDeeplink(pendingProfileDeeplink))
                MainActivity.setProfileFromDeeplink(profileFromDeeplink, true)
                MainActivity.setCurrentScreen(currentScreen, "peerProfile")
                // Clearing after navigating means each link opens only once.
                activity.clearDeeplinkProfile()
            }
}
