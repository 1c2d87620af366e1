/*
 * Upload reply; uploadEncryptedBlob returns its fileId.
 */
package com.example.rlgram.network

data class MediaUploadResponse(
    val fileId: String
)
