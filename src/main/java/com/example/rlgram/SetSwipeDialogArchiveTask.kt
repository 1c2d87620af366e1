/*
 * Stores the enabled flag through AppPreferences.setSwipeDialogArchive with the given context;
 * nothing else happens.
 */
package com.example.rlgram

import android.content.Context

import com.example.rlgram.data.AppPreferences

class SetSwipeDialogArchiveTask(
    private val context: Context,
    private val enabled: Boolean,
) {
    suspend fun execute() {
        AppPreferences.setSwipeDialogArchive(context, enabled)
    }
}
