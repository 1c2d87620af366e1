/*
 * Describes one wrapped key for a user, recording which user wrapped it and a key version that
 * defaults to 1.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class GroupKeyWrapResponse(
    @SerializedName("user_id") val userId: Int,
    @SerializedName("wrapped_by_user_id") val wrappedByUserId: Int,
    @SerializedName("wrapped_key") val wrappedKey: String,
    @SerializedName("key_version") val keyVersion: Int = 1
)
