/*
 * Passes each request on unchanged, signals VersionBlockSession on any 426 response, and still
 * returns that response to the caller.
 */
package com.example.rlgram.network

import okhttp3.Interceptor
import okhttp3.Response

class VersionBlockInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (response.code == 426) {
            VersionBlockSession.notifyBlocked()
        }
        return response
    }
}
