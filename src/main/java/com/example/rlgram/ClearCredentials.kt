/*
 * Clears persisted session credentials by delegating to SessionPreferences with the activity.
 */
package com.example.rlgram

import com.example.rlgram.data.SessionPreferences

internal suspend fun clearCredentials(activity: MainActivity) {
    SessionPreferences.clearPersistedCredentials(activity)
}
