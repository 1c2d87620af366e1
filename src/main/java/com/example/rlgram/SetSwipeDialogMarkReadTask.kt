/*
 * Stores the enabled flag through AppPreferences.setSwipeDialogMarkRead with the given context;
 * nothing else happens.
 */
package com.example.rlgram

import android.content.Context

import com.example.rlgram.data.AppPreferences

class SetSwipeDialogMarkReadTask(
    private val context: Context,
    private val enabled: Boolean,
) {
    suspend fun execute() {
        AppPreferences.setSwipeDialogMarkRead(context, enabled)
    }
}
