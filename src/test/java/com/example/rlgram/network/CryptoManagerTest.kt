/*
 * Checks both paths through CryptoManager. When the peer has a key on the server, text and binary
 * come out in the E2EE formats and decrypt back. With no token, peer or conversation, text goes
 * through the legacy key. The E2EE case needs E2eeManager.init and the key upload before the DM
 * conversation is created.
 */
package com.example.rlgram.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.rlgram.security.E2eeCrypto
import com.example.rlgram.security.E2eeManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Chat encryption: E2EE with the peer's key from the server's key store, else the legacy key. */
@RunWith(RobolectricTestRunner::class)
class CryptoManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun dmTextAndMediaUseE2eeWhenThePeerHasAKey() = runBlocking {
        // init has to run before ensureKeysUploaded and before any encryption in this test.
        E2eeManager.init(context)
        val bearer = newAccount("crypto")
        val me = JwtUserId.fromBearerToken(bearer)
        E2eeManager.ensureKeysUploaded(bearer)
        // A chat with oneself: the peer's key is this device's own key.
        val cid = RetrofitClient.api.ensureDmConversation(bearer, EnsureDmRequest(me)).body()!!.conversationId

        // The receiver is the caller's own id, so decryption can use this device's key pair.
        val raw = CryptoManager.encryptForChat(bearer, "привет", me, cid, isGroup = false)
        assertTrue(E2eeCrypto.isE2eePayload(raw))
        assertEquals("привет", CryptoManager.decryptForChat(bearer, raw, me, cid, isGroup = false))

        val bytes = byteArrayOf(1, 2, 3, 4)
        // Binary data goes through a separate pair of methods and has its own format check.
        val blob = CryptoManager.encryptBinaryForChat(bearer, bytes, me, cid, isGroup = false)
        assertTrue(E2eeCrypto.isE2eeBinary(blob))
        assertArrayEquals(bytes, CryptoManager.decryptBinaryForChat(bearer, blob, me, cid, isGroup = false))
    }

    @Test
    fun withoutAPeerTheLegacyKeyIsUsed() = runBlocking {
        // A null token, a null peer and conversation 0 leave no peer key to fetch, so the legacy
        // key is used; decrypt is given a null conversation and must still read the text.
        val raw = CryptoManager.encryptForChat(null, "текст", null, 0, isGroup = false)
        assertFalse(E2eeCrypto.isE2eePayload(raw))
        assertEquals("текст", CryptoManager.decryptForChat(null, raw, null, null, isGroup = false))
    }
}
