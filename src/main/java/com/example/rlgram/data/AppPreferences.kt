/*
 * Reads and writes the app's theme choice and three swipe-gesture toggles in the shared
 * preferences DataStore. The read methods return Flows that map each stored snapshot to a
 * ThemeMode or SwipeSettings value and emit again whenever the store changes. Each setter edits
 * one key in a suspending transaction. Every call goes through applicationContext, so any Context
 * reaches the same store.
 */
package com.example.rlgram.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

object AppPreferences {
    /**
     * Stored as the ThemeMode constant's name; when this key is unset, the flow passes null to
     * fromStored.
     */
    private val THEME_MODE = stringPreferencesKey("theme_mode")
    private val SWIPE_DIALOG_ARCHIVE = booleanPreferencesKey("swipe_dialog_archive")
    private val SWIPE_DIALOG_MARK_READ = booleanPreferencesKey("swipe_dialog_mark_read")
    private val SWIPE_MESSAGE_REPLY = booleanPreferencesKey("swipe_message_reply")

    fun themeModeFlow(context: Context): Flow<ThemeMode> =
        context.applicationContext.appDataStore.data.map { prefs ->
            ThemeMode.fromStored(prefs[THEME_MODE])
        }

    /**
     * Takes only the current value by collecting the first emission, suspending until the store
     * has loaded.
     */
    suspend fun getThemeMode(context: Context): ThemeMode =
        themeModeFlow(context).first()

    suspend fun setThemeMode(context: Context, mode: ThemeMode) {
        context.applicationContext.appDataStore.edit { prefs ->
            prefs[THEME_MODE] = mode.name
        }
    }

    /**
     * Unset keys fall back to defaults: both dialog swipes on, message reply off.
     */
    fun swipeSettingsFlow(context: Context): Flow<SwipeSettings> =
        context.applicationContext.appDataStore.data.map { prefs ->
            SwipeSettings(
                dialogArchive = prefs[SWIPE_DIALOG_ARCHIVE] ?: true,
                dialogMarkRead = prefs[SWIPE_DIALOG_MARK_READ] ?: true,
                messageReply = prefs[SWIPE_MESSAGE_REPLY] ?: false
            )
        }

    suspend fun setSwipeDialogArchive(context: Context, enabled: Boolean) {
        context.applicationContext.appDataStore.edit { prefs ->
            prefs[SWIPE_DIALOG_ARCHIVE] = enabled
        }
    }

    suspend fun setSwipeDialogMarkRead(context: Context, enabled: Boolean) {
        context.applicationContext.appDataStore.edit { prefs ->
            prefs[SWIPE_DIALOG_MARK_READ] = enabled
        }
    }

    suspend fun setSwipeMessageReply(context: Context, enabled: Boolean) {
        context.applicationContext.appDataStore.edit { prefs ->
            prefs[SWIPE_MESSAGE_REPLY] = enabled
        }
    }
}
