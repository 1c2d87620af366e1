/*
 * Lazily builds one shared ApiService: Retrofit with Gson conversion, on an OkHttp client with
 * 30-second connect, read and write timeouts and four interceptors.
 */
package com.example.rlgram.network

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * Level NONE keeps the logging interceptor in the chain but writes nothing.
     */
    private val logging = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.NONE
    }

    /**
     * Interceptors run in the order added, so logging, added last, sees requests after the other
     * three.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(AppVersionInterceptor())
            .addInterceptor(VersionBlockInterceptor())
            .addInterceptor(TokenRefreshInterceptor())
            .addInterceptor(logging)
            .build()
    }

    val api: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(NetworkConfig.apiBaseUrl())
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
