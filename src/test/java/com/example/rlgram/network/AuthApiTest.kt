/*
 * Exercises the auth endpoints end to end: each test registers its own login, logs in and checks
 * what the returned token unlocks. JUnit builds a new instance for each test, so the nanoTime
 * login gives every test a fresh account. The refresh test seeds SessionTokenHolder with a bad
 * access token and reads it back afterwards to see that both tokens were replaced.
 */
package com.example.rlgram.network

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Register, login and the silent refresh, through RetrofitClient against the server in stubs/. */
@RunWith(RobolectricTestRunner::class)
class AuthApiTest {
    /**
     * The nanoTime suffix keeps the login distinct from accounts already made on the same server
     * by earlier runs.
     */
    private val login = "user" + System.nanoTime()

    @Test
    fun registerThenLoginGivesTokenWithUserId() = runBlocking {
        assertTrue(RetrofitClient.api.register(RegisterRequest(login, "Анна", "secret1")).isSuccessful)
        val body = RetrofitClient.api.login(LoginRequest(login, "secret1")).body()!!
        // The token is given the same "Bearer " form the headers use before JwtUserId reads it,
        // and the id it yields must be positive.
        val userId = JwtUserId.fromBearerToken("Bearer " + body.token)
        assertTrue(userId > 0)

        // The profile's id must equal the id read from the token, which ties the token's claim to
        // the server's record; the nickname check also shows that Cyrillic survives the round
        // trip.
        val me = RetrofitClient.api.getProfile(NetworkConfig.profileRelativeUrl(), "Bearer " + body.token).body()!!
        assertEquals(userId, me.user!!.id)
        assertEquals("Анна", me.user!!.nickname)
    }

    @Test
    fun wrongPasswordIsRefusedWithoutMessage() = runBlocking {
        // The result of register is ignored; only the refused login matters.
        RetrofitClient.api.register(RegisterRequest(login, login, "secret1"))
        val response = RetrofitClient.api.login(LoginRequest(login, "wrong-password"))
        assertFalse(response.isSuccessful)
        // userVisibleHttpError must map the refusal's status code to null, so no message is shown.
        assertEquals(null, userVisibleHttpError(response.code()))
    }

    @Test
    fun staleAccessTokenIsRefreshedAndTheCallRetried() = runBlocking {
        RetrofitClient.api.register(RegisterRequest(login, login, "secret1"))
        val tokens = RetrofitClient.api.login(LoginRequest(login, "secret1")).body()!!
        // Not a valid token, so the profile call can only succeed if the client falls back to the
        // refresh token.
        val stale = "stale.token.value"
        SessionTokenHolder.updateTokens(stale, tokens.refreshToken!!)

        // The stale token goes in the header explicitly; a successful response means the call was
        // retried with a new one.
        val response = RetrofitClient.api.getProfile(NetworkConfig.profileRelativeUrl(), "Bearer $stale")

        assertTrue(response.isSuccessful)
        assertNotEquals(stale, SessionTokenHolder.accessTokenRaw)
        // The refresh also replaces the refresh token, so the one from login is no longer held.
        assertNotEquals(tokens.refreshToken, SessionTokenHolder.refreshToken)
    }
}
