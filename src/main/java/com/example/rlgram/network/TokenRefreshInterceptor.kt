/*
 * Retries requests rejected with HTTP 401 after renewing the session tokens. On login or refresh
 * paths the 401 is returned unchanged; otherwise, under a lock, the token that was sent is
 * compared with the one SessionTokenHolder now holds. If they differ, the request is resent with
 * the newer token; otherwise refreshTokens calls the refresh endpoint, stores the result and
 * resends. If refreshing fails, AuthSession.notifyExpired is called and the original 401 is
 * returned.
 */
package com.example.rlgram.network

import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.util.concurrent.locks.ReentrantLock

class TokenRefreshInterceptor : Interceptor {
    /**
     * Only one refresh runs at a time: concurrent 401s wait here, and later ones take the
     * token-mismatch path instead of refreshing again.
     */
    private val refreshLock = ReentrantLock()
    private val gson = Gson()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var response = chain.proceed(request)

        if (response.code != 401) {
            return response
        }

        val path = request.url.encodedPath
        // A 401 from login is returned as-is, while one from refresh is treated as an expired
        // session.
        if (path.contains("auth/refresh") || path.contains("auth/login")) {
            if (path.contains("auth/refresh")) {
                AuthSession.notifyExpired()
            }
            return response
        }

        refreshLock.lock()
        try {
            val currentAccess = SessionTokenHolder.accessTokenRaw
            // A header of "Bearer abc" yields "abc", so it can be compared with the raw stored
            // token.
            val sentAuth = request.header("Authorization")?.removePrefix("Bearer ")?.trim()

            // The token was already refreshed by another request; retry with the current one.
            if (currentAccess != null && sentAuth != null && currentAccess != sentAuth) {
                response.close()
                val retry = request.newBuilder()
                    .header("Authorization", "Bearer $currentAccess")
                    .build()
                return chain.proceed(retry)
            }

            val refreshToken = SessionTokenHolder.refreshToken
            if (refreshToken.isNullOrBlank()) {
                AuthSession.notifyExpired()
                return response
            }

            // runBlocking runs the suspend call on this thread while the lock is still held.
            val refreshed = runBlocking { refreshTokens(refreshToken) }
            if (refreshed == null) {
                AuthSession.notifyExpired()
                return response
            }

            SessionTokenHolder.updateTokens(refreshed.token, refreshed.refreshToken)
            // The 401 response is closed before the chain proceeds again, which releases its
            // connection.
            response.close()

            val retry = request.newBuilder()
                .header("Authorization", "Bearer ${refreshed.token}")
                .build()
            return chain.proceed(retry)
        } finally {
            refreshLock.unlock()
        }
    }

    private suspend fun refreshTokens(refreshToken: String): RefreshTokenResponse? {
        return try {
            val body = gson.toJson(mapOf("refreshToken" to refreshToken))
                .toRequestBody("application/json".toMediaType())
            val url = NetworkConfig.apiBaseUrl().trimEnd('/') + "/auth/refresh"
            val request = Request.Builder()
                .url(url)
                .post(body)
                .header("X-RLGram-Version", "30")
                .build()

            // A new client with no interceptors sends the refresh call; a non-success status, a
            // missing body or any exception yields null.
            OkHttpClient.Builder().build().newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val raw = resp.body?.string() ?: return null
                gson.fromJson(raw, RefreshTokenResponse::class.java)
            }
        } catch (_: Exception) {
            null
        }
    }
}
