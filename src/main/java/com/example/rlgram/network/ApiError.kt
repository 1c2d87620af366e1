package com.example.rlgram.network

/**
 * Сообщение об ошибке для пользователя; для 401/403 возвращает null.
 */
fun userVisibleHttpError(code: Int, fallback: String = "Ошибка сервера"): String? = when (code) {
    // Auth failures yield null, so callers show no message text.
    401, 403 -> null
    else -> fallback
}
