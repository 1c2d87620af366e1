/*
 * Deletes the persisted credentials, then resets the stored poll unread snapshot to zero.
 */
package com.example.rlgram

import com.example.rlgram.data.SessionPreferences

internal suspend fun clearSavedSession(activity: MainActivity) {
    SessionPreferences.clearPersistedCredentials(activity)
    SessionPreferences.setPollUnreadSnapshot(activity, 0)
}
