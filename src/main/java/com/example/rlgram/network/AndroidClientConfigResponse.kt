package com.example.rlgram.network

/**
 * Конфигурация Android-клиента: минимальная версия, последняя версия и ссылка на скачивание.
 */
data class AndroidClientConfigResponse(
    val minAndroidVersionCode: Int,
    val latestVersionCode: Int? = null,
    val latestVersionName: String? = null,
    val downloadUrl: String? = null,
)
