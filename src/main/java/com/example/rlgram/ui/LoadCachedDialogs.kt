/*
 * Reads the cached dialog list for whichever view, archived or active, the flag currently selects.
 */
package com.example.rlgram.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.rlgram.data.DialogCacheStore
import com.example.rlgram.network.DialogItemDto

internal suspend fun loadCachedDialogs(
    context: Context,
    showArchived: MutableState<Boolean>
): List<DialogItemDto> {
    return DialogCacheStore.load(context.applicationContext, showArchived.value)
}
