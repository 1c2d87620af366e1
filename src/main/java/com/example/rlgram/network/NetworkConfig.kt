package com.example.rlgram.network

import com.example.rlgram.BuildConfig

/**
 * Адреса API/Socket.IO. В [BuildConfig.USE_LOCAL_SERVER] режим зависит от [localDevMode].
 */
object NetworkConfig {
    /** Локально: эмулятор → 10.0.2.2 | adb reverse (USB) → 127.0.0.1 | WiFi LAN → IP ноутбука. */
    val localDevMode: LocalDevMode = LocalDevMode.UsbAdbReverse

    /** Локально: IP ноутбука в Wi‑Fi. Поменяй под свою сеть: ipconfig → IPv4 активного Wi‑Fi. */
    const val wifiLanHost: String = "192.168.1.1"

    /** Порт локального сервера. */
    const val localPort: Int = 3000

    /** Локально HTTP, удалённый сервер — HTTPS. */
    const val localUseHttps: Boolean = false

    private const val remoteHost = "messenger-host.example"
    private val remotePort: Int? = null
    private const val remoteUseHttps: Boolean = true

    val useLocalServer: Boolean = BuildConfig.USE_LOCAL_SERVER

    val host: String get() = if (!useLocalServer) remoteHost else when (localDevMode) {
        LocalDevMode.Emulator -> "10.0.2.2"
        LocalDevMode.UsbAdbReverse -> "127.0.0.1"
        LocalDevMode.WifiLan -> wifiLanHost
    }

    /**
     * A null port is left out of URLs, so the scheme's default port applies.
     */
    val port: Int? get() = if (useLocalServer) localPort else remotePort

    val useHttps: Boolean get() = if (useLocalServer) localUseHttps else remoteUseHttps

    fun socketIoPath(): String = "/socket.io/"

    fun apiBaseUrl(): String {
        val scheme = if (useHttps) "https" else "http"
        val portPart = port?.let { ":$it" }.orEmpty()
        return "$scheme://$host$portPart/"
    }

    fun socketOrigin(): String {
        val scheme = if (useHttps) "https" else "http"
        val portPart = port?.let { ":$it" }.orEmpty()
        // Same as apiBaseUrl but without the trailing slash.
        return "$scheme://$host$portPart"
    }

    fun resolveAssetUrl(relativeOrAbsolute: String?): String? {
        if (relativeOrAbsolute.isNullOrBlank()) return null
        // Anything starting with http, including https, is returned unchanged.
        if (relativeOrAbsolute.startsWith("http")) return relativeOrAbsolute
        return apiBaseUrl() + relativeOrAbsolute.trimStart('/')
    }

    /** Путь для GET профиля. Локально → auth/me, удалённо → users/me. */
    fun profileRelativeUrl(): String =
        when {
            useLocalServer -> "auth/me"
            else -> "users/me"
        }
}
