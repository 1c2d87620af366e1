/*
 * PremiumBadge matches these keys exactly: NONE or a blank key hides the badge, and any unlisted
 * string shows a purple star.
 */
package com.example.rlgram.ui

// ─────────────────────────────────────────────────────────────────────────────
// Premium badge style keys
// ─────────────────────────────────────────────────────────────────────────────

object PremiumBadgeStyles {
    const val NONE    = "none"
    const val PREMIUM = "premium"
    const val STAR    = "star"
    const val CROWN   = "crown"
    const val CHECK   = "check"
    const val DIAMOND = "diamond"
}
