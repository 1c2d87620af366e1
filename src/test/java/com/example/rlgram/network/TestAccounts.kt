package com.example.rlgram.network

/** Registers a fresh account on the server in stubs/ and logs it in; returns "Bearer <token>". */
suspend fun newAccount(prefix: String, nickname: String? = null): String {
    val login = prefix + System.nanoTime()
    RetrofitClient.api.register(RegisterRequest(login, nickname ?: login, "secret1"))
    return "Bearer " + RetrofitClient.api.login(LoginRequest(login, "secret1")).body()!!.token
}

/** Sends [plain] to the user [toId] encrypted as the app encrypts DM text, over REST; returns the conversation id. */
suspend fun sendText(from: String, toId: Int, plain: String): Int {
    val cid = RetrofitClient.api.ensureDmConversation(from, EnsureDmRequest(toId)).body()!!.conversationId
    RetrofitClient.api.sendMessage(from, SendMessageRequest(toId, CryptoManager.encryptForChat(from, plain, toId, cid, isGroup = false)))
    return cid
}

/** Calls one of the server's test-only routes (RLGRAM_TEST_ROUTES=1) for the account [token]. */
fun testRoute(route: String, token: String) {
    testCall("$route/" + JwtUserId.fromBearerToken(token), post = true)
}

/** Calls the server's test-only route at [path] (a POST, or a GET when not [post]); returns its JSON. */
fun testCall(path: String, post: Boolean = true): org.json.JSONObject =
    okhttp3.OkHttpClient().newCall(
        okhttp3.Request.Builder().url(NetworkConfig.apiBaseUrl() + "test/$path")
            .apply { if (post) post(okhttp3.RequestBody.Companion.run { "".toRequestBody(null) }) }.build(),
    ).execute().use { org.json.JSONObject(it.body!!.string()) }
