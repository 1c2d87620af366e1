/*
 * Reads the userId claim from a JWT payload without checking its signature, returning 0 when
 * parsing fails or the claim is absent.
 */
package com.example.rlgram.network

import android.util.Base64
import kotlin.text.Charsets
import org.json.JSONObject

object JwtUserId {
    fun fromBearerToken(bearerToken: String): Int {
        val t = bearerToken.removePrefix("Bearer ").trim()
        val parts = t.split(".")
        if (parts.size < 2) return 0
        return try {
            val b64 = parts[1]
            // Restores stripped base64 padding: a length of 10 gets two '=' characters, and a
            // length of 12 gets none.
            val padded = b64 + "=".repeat((4 - b64.length % 4) % 4)
            val bytes = Base64.decode(padded, Base64.URL_SAFE)
            val json = String(bytes, Charsets.UTF_8)
            JSONObject(json).optInt("userId", 0)
        } catch (_: Exception) {
            0
        }
    }
}
