/*
 * Holds the "userIds" JSON field; the Kotlin default is an empty list.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class MissingGroupKeyWrapsResponse(
    @SerializedName("userIds")
    val userIds: List<Int> = emptyList(),
)
