/*
 * Checks PinManager's local state directly. It covers saving local PIN hashes per type and how
 * that affects the unlocked flag, and the inactivity lock against its timeout. Each test first
 * marks the session unlocked, so any later change to the lock is visible.
 */
package com.example.rlgram.security

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun localPinsAreCheckedPerTypeAndSavingLocksTheSession() = runBlocking {
        PinManager.setUnlocked(context, true)
        // Saving a hash must lock the session, so isUnlocked reads false straight after.
        PinManager.setLocalHash(context, "app", "1234")
        PinManager.setLocalHash(context, "decoy", "5678")

        assertTrue(PinManager.isEnabled(context))
        assertFalse(PinManager.isUnlocked(context))
        assertTrue(PinManager.verifyLocal(context, "app", "1234"))
        assertFalse(PinManager.verifyLocal(context, "app", "5678"))
        assertTrue(PinManager.verifyLocal(context, "decoy", "5678"))
        // A type with no saved hash refuses the PIN.
        assertFalse(PinManager.verifyLocal(context, "delete", "1234"))
    }

    @Test
    fun inactivityLockFollowsTheTimeout() = runBlocking {
        PinManager.setUnlocked(context, true)
        // With TIMEOUT_NEVER_MS, inactivity must never lock.
        PinManager.setAutoLockTimeoutMs(context, PinManager.TIMEOUT_NEVER_MS)
        assertFalse(PinManager.shouldLockAfterInactivity(context))
        PinManager.setAutoLockTimeoutMs(context, 1L)
        // A 5 ms sleep outlasts the 1 ms timeout.
        Thread.sleep(5)
        assertTrue(PinManager.shouldLockAfterInactivity(context))
    }
}
