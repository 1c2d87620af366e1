/*
 * Request body with optional group settings flags, each sent under its snake_case JSON key.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class GroupSettingsRequest(
    @SerializedName("channel_mode") val channelMode: Boolean? = null,
    @SerializedName("hide_members") val hideMembers: Boolean? = null,
)
