/*
 * Registers an account after the same Android version check used for login. The callback's Boolean
 * is true for errors and false for success. On success it waits 700 ms before switching to the
 * login screen.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableState
import com.example.rlgram.network.RegisterRequest
import com.example.rlgram.network.RetrofitClient
import kotlinx.coroutines.delay

suspend fun performRegister(
    callback: (String, Boolean) -> Unit,
    login: String,
    nickname: String,
    password: String,
    currentScreen: MutableState<String>,
) {
    if (evaluateAndroidVersionGate().gate == AndroidVersionGate.BlockedOutdated) {
        callback("Требуется актуальная версия приложения", true)
        return
    }
    try {
        val response =
            RetrofitClient.api.register(RegisterRequest(login, nickname, password))
        if (response.isSuccessful) {
            callback("Аккаунт успешно создан", false)
            delay(700)
            currentScreen.value = "login"
        } else {
            // The server's error body text is shown as-is, and only a missing body falls back to
            // the fixed message.
            callback(response.errorBody()?.string() ?: "Ошибка создания аккаунта", true)
        }
    } catch (e: Exception) {
        callback("Нет соединения с сервером", true)
    }
}
