package com.example.rlgram.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the build number to every request, the same header the token refresh call sends.
 */
class AppVersionInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("X-RLGram-Version", "30").build())
}
