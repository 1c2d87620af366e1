/*
 * Sends a batch of GroupKeyWrapDto entries together with the wrapping user's id.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class GroupKeyWrapUploadRequest(
    @SerializedName("wrappedByUserId") val wrappedByUserId: Int,
    val wraps: List<GroupKeyWrapDto>,
)
