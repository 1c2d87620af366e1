/*
 * Erases persisted credentials and resets the stored poll unread snapshot to zero.
 */
package com.example.rlgram

import com.example.rlgram.data.SessionPreferences

internal suspend fun credentialsClear(
    hostActivity: MainActivity
) {
    SessionPreferences.clearPersistedCredentials(hostActivity)
    SessionPreferences.setPollUnreadSnapshot(hostActivity, 0)
}
