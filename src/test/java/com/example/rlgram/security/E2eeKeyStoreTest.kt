/*
 * Starts eight threads that call getOrCreateKeyPair at the same moment on first launch. It checks
 * that all of them get the one public key saved under "public_spki" in the "rlgram_e2ee"
 * preferences. The CyclicBarrier releases all eight together, so the calls overlap as closely as
 * possible.
 */
package com.example.rlgram.security

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CyclicBarrier
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class E2eeKeyStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun callersRacingOnFirstLaunchGetTheOnePairThatIsStored() {
        val start = CyclicBarrier(8)
        val keys = java.util.concurrent.ConcurrentLinkedQueue<String>()
        List(8) {
            thread {
                start.await()
                keys += Base64.encodeToString(E2eeKeyStore.getOrCreateKeyPair(context).public.encoded, Base64.NO_WRAP)
            }
        }.forEach { it.join() }

        val stored = context.getSharedPreferences("rlgram_e2ee", Context.MODE_PRIVATE).getString("public_spki", null)
        // A one-element set equal to the stored value fails if any thread got a different pair or
        // if nothing was stored.
        assertEquals(setOf(stored), keys.toSet())
    }
}
