package com.example.rlgram.network

import java.util.concurrent.atomic.AtomicReference

/**
 * Текущие access/refresh токены; при обновлении уведомляет [onTokensUpdated].
 */
object SessionTokenHolder {
    private val access = AtomicReference<String?>(null)
    private val refresh = AtomicReference<String?>(null)

    var onTokensUpdated: ((accessToken: String, refreshToken: String) -> Unit)? = null

    val accessTokenRaw: String?
        get() = access.get()

    val refreshToken: String?
        get() = refresh.get()

    /** The Authorization header of the signed-in user, for code that is handed no token. */
    val authorization: String
        get() = "Bearer " + access.get().orEmpty()

    /**
     * Each token is set separately, so concurrent readers may briefly see a mismatched pair.
     */
    fun updateTokens(token: String, refreshToken: String) {
        access.set(token)
        refresh.set(refreshToken)
        onTokensUpdated?.invoke(token, refreshToken)
    }

    /**
     * Clearing never notifies onTokensUpdated.
     */
    fun clear() {
        access.set(null)
        refresh.set(null)
    }
}
