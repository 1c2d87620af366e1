package com.example.rlgram.network

import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * Сообщение об ошибке для пользователя; для 401/403 возвращает null.
 */
fun userVisibleHttpError(code: Int, fallback: String = "Ошибка сервера"): String? = when (code) {
    // Auth failures yield null, so callers show no message text.
    401, 403 -> null
    else -> fallback
}

/**
 * The server's `message` (or `error`) field from a JSON error body; null when there is none.
 */
fun parseApiError(body: ResponseBody?): String? {
    val raw = body?.string()?.takeIf { it.isNotBlank() } ?: return null
    val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
    return json.optString("message").ifBlank { json.optString("error") }.ifBlank { null }
}
