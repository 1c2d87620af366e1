package com.example.rlgram.network

/** token is an invite token or a public slug. */
data class JoinGroupRequest(
    val token: String
)
