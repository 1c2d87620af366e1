/*
 * Stores login credentials, the stealth-mode flag and a polling unread-count snapshot in one
 * preferences DataStore. Every access goes through the application context, so all callers share
 * the same store. One-shot reads take the first emitted snapshot, and each setter is a suspending
 * edit.
 */
package com.example.rlgram.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate supplies a single DataStore named rlgram_session per process for whichever context
 * calls it.
 */
private val Context.sessionDataStore by preferencesDataStore(name = "rlgram_session")

/**
 * DataStore-backed session persistence.
 */
object SessionPreferences {
    private val STEALTH = booleanPreferencesKey("stealth_mode")
    private val TOKEN = stringPreferencesKey("auth_token")
    private val USERNAME = stringPreferencesKey("username")
    private val USER_ID = intPreferencesKey("user_id")
    private val REFRESH = stringPreferencesKey("refresh_token")
    private val POLL_UNREAD_SUM = intPreferencesKey("poll_last_unread_sum")

    // The flow emits again on every change, and it reports false until the flag has been set.
    fun stealthModeFlow(context: Context): Flow<Boolean> =
        context.applicationContext.sessionDataStore.data.map { it[STEALTH] ?: false }

    suspend fun getStealthMode(context: Context): Boolean {
        val prefs = context.applicationContext.sessionDataStore.data.first()
        return prefs[STEALTH] ?: false
    }

    suspend fun setStealthMode(context: Context, value: Boolean) {
        context.applicationContext.sessionDataStore.edit { prefs ->
            prefs[STEALTH] = value
        }
    }

    suspend fun savePersistedSession(
        context: Context,
        bearerToken: String,
        username: String,
        userId: Int,
        refreshToken: String? = null,
    ) {
        // A single edit applies all keys together, so readers never see a token paired with a
        // stale username.
        context.applicationContext.sessionDataStore.edit { prefs ->
            prefs[TOKEN] = bearerToken
            prefs[USERNAME] = username
            prefs[USER_ID] = userId
            // A null or blank refresh token keeps whatever refresh token is already stored rather
            // than clearing it.
            if (!refreshToken.isNullOrBlank()) {
                prefs[REFRESH] = refreshToken
            }
        }
    }

    suspend fun saveRefreshToken(context: Context, refreshToken: String) {
        context.applicationContext.sessionDataStore.edit { prefs ->
            prefs[REFRESH] = refreshToken
        }
    }

    suspend fun getRefreshToken(context: Context): String? {
        val prefs = context.applicationContext.sessionDataStore.data.first()
        // A stored blank value is reported as null, the same as an absent one.
        return prefs[REFRESH]?.takeIf { it.isNotBlank() }
    }

    // Only the credential keys are removed; the stealth mode and the unread snapshot survive
    // logout.
    suspend fun clearPersistedCredentials(context: Context) {
        context.applicationContext.sessionDataStore.edit { prefs ->
            prefs.remove(TOKEN)
            prefs.remove(USERNAME)
            prefs.remove(USER_ID)
            prefs.remove(REFRESH)
        }
    }

    suspend fun loadPersistedSession(context: Context): SessionData? {
        val prefs = context.applicationContext.sessionDataStore.data.first()
        // A missing or blank token means there is no session. The other fields then fall back to
        // an empty username and a userId of 0.
        val token = prefs[TOKEN] ?: return null
        if (token.isBlank()) return null
        return SessionData(
            bearerToken = token,
            username = prefs[USERNAME].orEmpty(),
            userId = prefs[USER_ID] ?: 0,
            refreshToken = prefs[REFRESH],
        )
    }

    /** Last stored sum of unread counts, 0 if none was saved. */
    suspend fun getPollUnreadSnapshot(context: Context): Int =
        context.applicationContext.sessionDataStore.data
            .map { it[POLL_UNREAD_SUM] ?: 0 }
            .first()

    // This overwrites the previous sum, which is later read back by getPollUnreadSnapshot.
    suspend fun setPollUnreadSnapshot(context: Context, sum: Int) {
        context.applicationContext.sessionDataStore.edit { it[POLL_UNREAD_SUM] = sum }
    }
}
