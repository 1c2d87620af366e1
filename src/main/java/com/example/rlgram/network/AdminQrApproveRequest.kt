package com.example.rlgram.network

/** sessionId comes from rlgram://admin-login?session=. */
data class AdminQrApproveRequest(
    val sessionId: String
)
