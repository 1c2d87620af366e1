package com.example.rlgram.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * A top-level delegate gives the process one DataStore for this file.
 */
private val Context.sessionDataStore by preferencesDataStore(name = "rlgram_session")
