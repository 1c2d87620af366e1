/*
 * Pairs a user id with a wrapped key string, using camelCase JSON keys, unlike
 * GroupKeyWrapResponse.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class GroupKeyWrapDto(
    @SerializedName("userId") val userId: Int,
    @SerializedName("wrappedKey") val wrappedKey: String,
)
