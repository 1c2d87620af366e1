package com.example.rlgram.network

// Запрос на вход; ключ login, как в RegisterRequest
data class LoginRequest(
    val login: String,
    val password: String
)
