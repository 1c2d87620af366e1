/*
 * Request body that sets a disappear time in seconds, or null.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class DisappearSecondsRequest(
    @SerializedName("disappearSeconds")
    val disappearSeconds: Int?
)
