package com.example.rlgram

/** Build settings; the Android Gradle plugin would generate this class, the Maven build keeps it as source. */
object BuildConfig {
    /** true: [com.example.rlgram.network.NetworkConfig] talks to the server on this machine (127.0.0.1:3000). */
    const val USE_LOCAL_SERVER: Boolean = true
}
