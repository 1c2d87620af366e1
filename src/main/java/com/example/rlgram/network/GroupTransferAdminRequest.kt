/*
 * Request body naming, by integer id, the user to receive admin.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class GroupTransferAdminRequest(
    @SerializedName("userId") val userId: Int,
)
