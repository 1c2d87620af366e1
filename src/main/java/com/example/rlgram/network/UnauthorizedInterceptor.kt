/*
 * Passes each request through unchanged and calls AuthSession.notifyExpired whenever the response
 * status is 401.
 */
package com.example.rlgram.network

import okhttp3.Interceptor
import okhttp3.Response

class UnauthorizedInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (response.code == 401) {
            AuthSession.notifyExpired()
        }
        return response
    }
}
