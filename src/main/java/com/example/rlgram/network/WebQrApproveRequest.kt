package com.example.rlgram.network

/** sessionId comes from rlgram://web-login?session=. */
data class WebQrApproveRequest(
    val sessionId: String
)
