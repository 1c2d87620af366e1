package com.example.rlgram

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.example.rlgram.network.NetworkConfig

/**
 * Both links go in one text, on separate lines, so a receiver without the app still gets a web
 * URL.
 */
fun shareProfile(context: Context, userId: Int) {
    val webUrl = profileShareUrl(userId)
    val deepLink = profileDeepLink(userId)
    val text = "$webUrl\n$deepLink"
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    context.startActivity(Intent.createChooser(send, "Поделиться профилем"))
}

fun profileShareUrl(userId: Int): String {
    val base = NetworkConfig.apiBaseUrl().trimEnd('/')
    return "$base/profile/$userId"
}

fun profileDeepLink(userId: Int): String = "rlgram://profile/$userId"

fun openAppDownloadPage(context: Context, url: String?) {
    // A null, empty or blank url falls back to the fixed download page.
    val target = url?.takeIf { it.isNotBlank() } ?: "https://app-download.example/"
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
}

/**
 * Returns null when the intent or its data is missing, the scheme is unknown, or the id is not a
 * number.
 */
fun parseProfileUserIdFromIntent(intent: Intent?): Int? {
    val uri = intent?.data ?: return null
    return when (uri.scheme?.lowercase()) {
        "rlgram" -> {
            if (uri.host?.equals("profile", ignoreCase = true) == true) {
                uri.pathSegments.firstOrNull()?.toIntOrNull()
                    ?: uri.lastPathSegment?.toIntOrNull()
            } else {
                null
            }
        }
        "http", "https" -> {
            val segs = uri.pathSegments
            // The id follows the last "profile" segment of the path
            val i = segs.indexOfLast { it.equals("profile", ignoreCase = true) }
            // "/api/profile/42" gives segs [api, profile, 42] and i=1, so the result is 42. A
            // trailing "profile" with nothing after it gives null.
            if (i >= 0 && i + 1 < segs.size) segs[i + 1].toIntOrNull() else null
        }
        else -> null
    }
}

fun parseWebLoginSession(raw: String): String? {
    val s = raw.trim()
    // Blank text returns null before Uri.parse is reached.
    if (s.isBlank()) return null
    val uri = Uri.parse(s)
    if (uri.scheme.equals("rlgram", ignoreCase = true) && uri.host.equals("web-login", ignoreCase = true)) {
        // Scheme and host match case-insensitively. The session value is trimmed, and a blank
        // value counts as absent.
        return uri.getQueryParameter("session")?.trim()?.takeIf { it.isNotBlank() }
    }
    return null
}

fun parseWebLoginSessionFromIntent(intent: Intent?): String? {
    // Same check as parseWebLoginSession, applied to intent data.
    val uri = intent?.data ?: return null
    if (uri.scheme.equals("rlgram", ignoreCase = true) && uri.host.equals("web-login", ignoreCase = true)) {
        return uri.getQueryParameter("session")?.trim()?.takeIf { it.isNotBlank() }
    }
    return null
}

fun parseAdminLoginSession(raw: String): String? {
    val s = raw.trim()
    if (s.isBlank()) return null
    // Same flow as parseWebLoginSession, but the host must be admin-login.
    val uri = Uri.parse(s)
    if (uri.scheme.equals("rlgram", ignoreCase = true) && uri.host.equals("admin-login", ignoreCase = true)) {
        return uri.getQueryParameter("session")?.trim()?.takeIf { it.isNotBlank() }
    }
    return null
}

fun parseAdminLoginSessionFromIntent(intent: Intent?): String? {
    val uri = intent?.data ?: return null
    if (uri.scheme.equals("rlgram", ignoreCase = true) && uri.host.equals("admin-login", ignoreCase = true)) {
        return uri.getQueryParameter("session")?.trim()?.takeIf { it.isNotBlank() }
    }
    return null
}
