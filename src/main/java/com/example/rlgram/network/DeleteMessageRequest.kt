/*
 * Carries one optional fileId, null by default, under JSON key fileId.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class DeleteMessageRequest(@SerializedName("fileId") val fileId: String? = null)
