/*
 * Builds and reads small JSON envelopes that carry media and profile cards as message text, each
 * marked with "v": 1 and a type in "t". The two envelope builders write only non-empty optional
 * fields. parseDecrypted maps a known version-1 envelope back to a ParsedBubble and falls back to
 * showing the whole input as Text in every other case.
 */
package com.example.rlgram.chat

import org.json.JSONException
import org.json.JSONObject

object ChatPayload {

    /**
     * The type is written without checks. parseDecrypted knows only image, profile, voice, video,
     * videonote and file, so any other type comes back as Text of the JSON string.
     */
    fun envelopeMedia(
        type: String,
        fileId: String,
        durationMs: Long = 0L,
        fileName: String? = null,
    ): String {
        val o = JSONObject()
        o.put("v", 1)
        o.put("t", type)
        o.put("fileId", fileId)
        // A zero or negative duration is left out, and parsing reads a missing durationMs as 0. So
        // -5 comes back as 0.
        if (durationMs > 0L) {
            o.put("durationMs", durationMs)
        }
        // A blank name is left out. A "file" envelope without one parses with the name "файл".
        if (!fileName.isNullOrBlank()) {
            o.put("name", fileName)
        }
        return o.toString()
    }

    /** Публикация карточки профиля по [userId]. */
    @Throws(JSONException::class)
    fun envelopeProfile(userId: Int, nickname: String?, tag: String?): String {
        val o = JSONObject()
        o.put("v", 1)
        o.put("t", "profile")
        o.put("userId", userId)
        if (!nickname.isNullOrBlank()) {
            o.put("nickname", nickname)
        }
        if (!tag.isNullOrBlank()) {
            o.put("tag", tag)
        }
        return o.toString()
    }

    fun parseDecrypted(decryptedUtf8: String): ParsedBubble {
        return try {
            val o = JSONObject(decryptedUtf8)
            // optInt gives 0 when "v" is missing or not a number, so '{"a":1}' is shown as raw
            // text.
            if (o.optInt("v") != 1) {
                return ParsedBubble.Text(decryptedUtf8)
            }
            when (o.optString("t")) {
                "image" -> ParsedBubble.Image(o.getString("fileId"))
                "profile" -> {
                    // getInt throws if userId is missing, and the catch below turns that into
                    // Text.
                    val uid = o.getInt("userId")
                    // optString returns "" for a missing key, so takeIf makes an absent or blank
                    // nickname null.
                    val nk = o.optString("nickname").takeIf { it.isNotBlank() }
                    val tg = o.optString("tag").takeIf { it.isNotBlank() }
                    ParsedBubble.Profile(uid, nk, tg)
                }
                "voice" -> ParsedBubble.Voice(
                    fileId = o.getString("fileId"),
                    durationMs = o.optLong("durationMs", 0),
                )
                "video" -> ParsedBubble.Video(
                    fileId = o.getString("fileId"),
                    durationMs = o.optLong("durationMs", 0),
                )
                "videonote" -> ParsedBubble.VideoNote(
                    fileId = o.getString("fileId"),
                    durationMs = o.optLong("durationMs", 0),
                )
                "file" -> ParsedBubble.Attachment(
                    fileId = o.getString("fileId"),
                    name = o.optString("name", "файл"),
                )
                else -> ParsedBubble.Text(decryptedUtf8)
            }
        } catch (_: Exception) {
            // Reached for input that is not JSON, such as "hello", and for envelopes without a
            // required field such as fileId.
            ParsedBubble.Text(decryptedUtf8)
        }
    }
}
