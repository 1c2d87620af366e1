package com.example.rlgram.security

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * There is one DataStore per file name in a process, so this delegate stays top-level.
 */
private val Context.pinStore: DataStore<Preferences> by preferencesDataStore(name = "pin_lock")
