package com.example.rlgram

/** Результат проверки версии приложения. */
enum class AndroidVersionGate {
    Allowed,
    /**
     * A failed check is kept apart from a confirmed outdated version.
     */
    BlockedOutdated,
    VerificationFailed,
}
