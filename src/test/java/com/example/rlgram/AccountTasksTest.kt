package com.example.rlgram

import androidx.compose.runtime.mutableStateOf
import com.example.rlgram.network.LoginRequest
import com.example.rlgram.network.RegisterRequest
import com.example.rlgram.network.RetrofitClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Account jobs of the profile tab against the server: change password, delete account. */
@RunWith(RobolectricTestRunner::class)
class AccountTasksTest {
    private val login = "acc" + System.nanoTime()
    private val infoDialog = mutableStateOf<String?>(null)

    private suspend fun bearer(password: String = "secret1"): String {
        RetrofitClient.api.register(RegisterRequest(login, login, "secret1"))
        return "Bearer " + RetrofitClient.api.login(LoginRequest(login, password)).body()!!.token
    }

    @Test
    fun changePasswordShowsTheServerErrorThenChangesIt() = runBlocking {
        val token = bearer()
        val busy = mutableStateOf(false)
        val shown = mutableStateOf(true)
        val current = mutableStateOf("wrong-one")
        val next = mutableStateOf("newsecret")

        ChangePasswordCall(token, busy, current, next, shown, infoDialog).run()
        assertEquals("Текущий пароль неверен", infoDialog.value)
        assertTrue(shown.value)

        current.value = "secret1"
        ChangePasswordCall(token, busy, current, next, shown, infoDialog).run()
        assertEquals("Пароль изменён", infoDialog.value)
        assertFalse(shown.value)
        assertFalse(busy.value)
        assertTrue(RetrofitClient.api.login(LoginRequest(login, "newsecret")).isSuccessful)
    }

    @Test
    fun deletedAccountCanNoLongerLogIn() = runBlocking {
        var deleted = false
        DeleteAccountTask(bearer(), { deleted = true }, mutableStateOf(false), mutableStateOf(true), infoDialog).execute()
        assertTrue(deleted)
        assertFalse(RetrofitClient.api.login(LoginRequest(login, "secret1")).isSuccessful)
    }
}
