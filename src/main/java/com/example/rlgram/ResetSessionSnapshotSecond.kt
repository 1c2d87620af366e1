/*
 * Same steps as resetSessionSnapshot: clears credentials, then sets the poll unread snapshot to
 * zero.
 */
package com.example.rlgram

import com.example.rlgram.data.SessionPreferences

internal suspend fun resetSessionSnapshotSecond(activity: MainActivity) {
    SessionPreferences.clearPersistedCredentials(activity)
    SessionPreferences.setPollUnreadSnapshot(activity, 0)
}
