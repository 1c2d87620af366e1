/*
 * Fetches the Android client config on the IO dispatcher and compares the server's minimum version
 * code with this build's number, 30. The resulting gate and optional download link go to
 * applyVersionGateResult, which runs the caller's blocked or allowed callback and returns a
 * message only for an outdated build.
 */
package com.example.rlgram

import com.example.rlgram.network.RetrofitClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal data class VersionCheck(
    val gate: AndroidVersionGate,
    val downloadUrl: String? = null,
)

internal suspend fun evaluateAndroidVersionGate(): VersionCheck = withContext(Dispatchers.IO) {
    try {
        val res = RetrofitClient.api.getAndroidClientConfig()
        if (!res.isSuccessful) {
            VersionCheck(AndroidVersionGate.VerificationFailed)
        } else {
            val bodyCfg = res.body()
            // A missing body or field falls back to 6, so 30 passes and the gate is Allowed.
            val min = bodyCfg?.minAndroidVersionCode ?: 6
            val updateUrl = bodyCfg?.downloadUrl
            // 30 — номер этой сборки
            if (30 >= min) {
                VersionCheck(AndroidVersionGate.Allowed, updateUrl)
            } else {
                VersionCheck(AndroidVersionGate.BlockedOutdated, updateUrl)
            }
        }
    } catch (_: Throwable) {
        // Network or parsing failures give VerificationFailed with no download link.
        VersionCheck(AndroidVersionGate.VerificationFailed)
    }
}

/** Возвращает текст сообщения, если вход запрещён. */
internal suspend fun applyVersionGateResult(
    check: VersionCheck,
    onBlocked: suspend () -> Unit,
    onAllowed: suspend () -> Unit = {}
): String? =
    when (check.gate) {
        AndroidVersionGate.BlockedOutdated -> {
            onBlocked()
            "Установите актуальную версию приложения (сборка 30). " +
                "Скачайте APK по кнопке ниже."
        }
        else -> {
            // VerificationFailed also lands here, so a failed check does not block entry.
            onAllowed()
            null
        }
    }
