package com.example.rlgram.network

/** Registers a fresh account on the server in stubs/ and logs it in; returns "Bearer <token>". */
suspend fun newAccount(prefix: String, nickname: String? = null): String {
    val login = prefix + System.nanoTime()
    RetrofitClient.api.register(RegisterRequest(login, nickname ?: login, "secret1"))
    return "Bearer " + RetrofitClient.api.login(LoginRequest(login, "secret1")).body()!!.token
}
