/*
 * PIN protection status read from snake_case keys; every flag falls back to false on the Kotlin
 * side.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

/**
 * Separate has_* flags tell which of the app, decoy and delete PINs are stored, and is_premium
 * comes in the same reply.
 */
data class PinStatusResponse(
    @SerializedName("pin_enabled")
    val pinEnabled: Boolean = false,
    @SerializedName("has_app_pin")
    val hasAppPin: Boolean = false,
    @SerializedName("has_decoy_pin")
    val hasDecoyPin: Boolean = false,
    @SerializedName("has_delete_pin")
    val hasDeletePin: Boolean = false,
    @SerializedName("is_premium")
    val isPremium: Boolean = false
)
