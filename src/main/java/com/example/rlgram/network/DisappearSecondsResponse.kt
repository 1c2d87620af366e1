/*
 * Parsed reply: ok is false and seconds null when the keys are absent.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class DisappearSecondsResponse(
    val ok: Boolean = false,
    @SerializedName("disappear_seconds") val disappearSeconds: Int? = null
)
