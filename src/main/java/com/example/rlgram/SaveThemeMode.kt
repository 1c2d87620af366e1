/*
 * Forwards the theme mode and the activity to AppPreferences.setThemeMode, suspending until it
 * returns.
 */
package com.example.rlgram

import com.example.rlgram.data.AppPreferences
import com.example.rlgram.data.ThemeMode

/**
 * Persists the chosen [ThemeMode].
 */
internal suspend fun saveThemeMode(activity: MainActivity, mode: ThemeMode) {
    AppPreferences.setThemeMode(activity, mode)
}
