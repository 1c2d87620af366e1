package com.example.rlgram.network

// Запрос на регистрацию
data class RegisterRequest(
    val login: String,
    val nickname: String,
    val password: String
)
