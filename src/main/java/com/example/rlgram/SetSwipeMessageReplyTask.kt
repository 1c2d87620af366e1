/*
 * Stores the enabled flag through AppPreferences.setSwipeMessageReply with the given context;
 * nothing else happens.
 */
package com.example.rlgram

import android.content.Context

import com.example.rlgram.data.AppPreferences

class SetSwipeMessageReplyTask(
    private val context: Context,
    private val enabled: Boolean,
) {
    suspend fun execute() {
        AppPreferences.setSwipeMessageReply(context, enabled)
    }
}
