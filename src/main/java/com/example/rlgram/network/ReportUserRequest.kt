package com.example.rlgram.network

/** Body for reporting a user — moderation reason and optional message. */
data class ReportUserRequest(
    val reason: String = "other",
    val message: String? = null,
)
