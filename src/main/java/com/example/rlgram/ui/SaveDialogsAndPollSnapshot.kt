package com.example.rlgram.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.rlgram.data.DialogCacheStore
import com.example.rlgram.data.SessionPreferences
import com.example.rlgram.network.DialogItemDto

internal suspend fun saveDialogsAndPollSnapshot(
    context: Context,
    loaded: List<DialogItemDto>,
    sum: Int,
    showArchived: MutableState<Boolean>
) {
    // The archive flag is read at call time, so the list is filed under whichever view is selected
    // now. The poll compares against the active list, so only its sum becomes the snapshot.
    DialogCacheStore.save(context.applicationContext, showArchived.value, loaded)
    if (!showArchived.value) SessionPreferences.setPollUnreadSnapshot(context.applicationContext, sum)
}
