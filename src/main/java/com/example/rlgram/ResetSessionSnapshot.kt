/*
 * Clears stored credentials first, then resets the saved poll unread snapshot to zero.
 */
package com.example.rlgram

import com.example.rlgram.data.SessionPreferences

internal suspend fun resetSessionSnapshot(activity: MainActivity) {
    SessionPreferences.clearPersistedCredentials(activity)
    SessionPreferences.setPollUnreadSnapshot(activity, 0)
}
