package com.example.rlgram

/**
 * downloadUrl defaults to null, so a check may carry only the gate.
 */
internal data class VersionCheck(
    val gate: AndroidVersionGate,
    val downloadUrl: String? = null,
)
