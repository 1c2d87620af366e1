/*
 * Checks that SessionPreferences saves and restores a session, keeps the stored refresh token when
 * a later save passes null, and that clearing credentials removes the session and the refresh
 * token but keeps stealth mode.
 */
package com.example.rlgram.data

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionPreferencesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun savedSessionIsRestoredAndClearedCredentialsKeepStealthMode() = runBlocking {
        SessionPreferences.setStealthMode(context, true)
        SessionPreferences.savePersistedSession(context, "Bearer abc", "anna", 7, "r1")
        // A later save without a refresh token keeps the stored one.
        SessionPreferences.savePersistedSession(context, "Bearer def", "anna", 7, null)

        // "def" from the second save, with "r1" kept from the first save.
        assertEquals(SessionData("Bearer def", "anna", 7, "r1"), SessionPreferences.loadPersistedSession(context))

        // Clears the session and refresh token, while the stealth flag set earlier must still read
        // true.
        SessionPreferences.clearPersistedCredentials(context)
        assertNull(SessionPreferences.loadPersistedSession(context))
        assertNull(SessionPreferences.getRefreshToken(context))
        assertTrue(SessionPreferences.getStealthMode(context))
    }
}
