/*
 * Request body pairing the user's current password with the new password to set.
 */
package com.example.rlgram.network

data class ChangePasswordRequest(
    val currentPassword: String,
    val newPassword: String
)
