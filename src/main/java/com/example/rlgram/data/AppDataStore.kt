/*
 * Attaches one preferences DataStore, stored under the name rlgram_app, to any Context for
 * settings.
 */
package com.example.rlgram.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.appDataStore: DataStore<Preferences> by preferencesDataStore(name = "rlgram_app")
