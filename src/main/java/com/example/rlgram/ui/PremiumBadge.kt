/*
 * PremiumBadge maps a style key to either a gradient "PREMIUM" label or a small tinted glyph drawn
 * by BadgeEmoji, and draws nothing for a null, blank or "none" key. UsernameWithPremiumBadge puts
 * the name and badge in a vertically centered row. It shows the badge only when isPremium is true,
 * and then swaps an empty or "none" key for PREMIUM so a premium user always gets a badge.
 */
package com.example.rlgram.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.rlgram.ui.theme.AccentPurple

/**
 * Renders the premium status badge next to a username.
 * If badgeStyle is null/blank/none → nothing is shown.
 */
@Composable
fun PremiumBadge(badgeStyle: String?, modifier: Modifier = Modifier) {
    // The match is case-sensitive, so "  " or "none" return early, while "None" passes and lands
    // in the purple-star fallback.
    val style = badgeStyle?.takeIf { it.isNotBlank() && it != PremiumBadgeStyles.NONE }
    if (style == null) return

    when (style) {
        // ── Gradient label style ────────────────────────────────────────────
        PremiumBadgeStyles.PREMIUM -> {
            // The brush goes into the text style, so the letters themselves are filled gold to
            // purple to cyan over a faint white rounded background.
            val gradientBrush = Brush.linearGradient(
                colors = listOf(
                    Color(0xFFFFD700), // Gold
                    AccentPurple,
                    Color(0xFF00C2FF)  // Cyan
                )
            )
            // Premium Label
            val badgeText = "PREMIUM"
            // The caller's modifier comes before background, so its padding (6.dp from
            // UsernameWithPremiumBadge) falls outside the tinted box, and the 5/2.dp padding falls
            // inside it.
            androidx.compose.material3.Text(
                text = badgeText,
                modifier = modifier
                    .background(
                        color = Color.White.copy(alpha = 0.08f),
                        shape = RoundedCornerShape(4.dp)
                    )
                    .padding(horizontal = 5.dp, vertical = 2.dp),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall.copy(
                    brush = gradientBrush
                )
            )
        }

        // ── Classic single-emoji style ──────────────────────────────────────
        PremiumBadgeStyles.CROWN -> {
            // No tint, so Color.Unspecified lets the emoji keep its own colors.
            BadgeEmoji("👑", modifier)
        }
        PremiumBadgeStyles.STAR -> {
            BadgeEmoji("★", modifier, tint = Color(0xFFFFD700))
        }
        PremiumBadgeStyles.CHECK -> {
            BadgeEmoji("✓", modifier, tint = Color(0xFF34C759))
        }
        PremiumBadgeStyles.DIAMOND -> {
            BadgeEmoji("◆", modifier, tint = Color(0xFF00C2FF))
        }

        // ── Default → purple star ───────────────────────────────────────────
        else -> {
            // Unknown styles fall back to a purple star
            BadgeEmoji("★", modifier, tint = AccentPurple)
        }
    }
}

/**
 * The 4.dp start padding adds to the caller's 6.dp, so in the combined row the glyph sits 10.dp
 * from the name.
 */
@Composable
private fun BadgeEmoji(text: String, modifier: Modifier = Modifier, tint: Color = Color.Unspecified) {
    androidx.compose.material3.Text(
        text = text,
        modifier = modifier.padding(start = 4.dp),
        color = tint,
        fontSize = 12.sp
    )
}

/** Combined row: "Username [badge]" */
@Composable
fun UsernameWithPremiumBadge(
    name: String,
    isPremium: Boolean,
    badgeStyle: String?,
    nameFontSize: androidx.compose.ui.unit.TextUnit = 16.sp,
    nameFontWeight: FontWeight = FontWeight.Normal,
    nameColor: Color = MaterialTheme.colorScheme.onSurface,
    modifier: Modifier = Modifier
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = name,
            color = nameColor,
            fontSize = nameFontSize,
            fontWeight = nameFontWeight,
            maxLines = 1
        )
        // If isPremium is false, no badge appears whatever badgeStyle holds.
        if (isPremium) {
            PremiumBadge(
                badgeStyle?.takeIf { it.isNotBlank() && it != PremiumBadgeStyles.NONE } ?: PremiumBadgeStyles.PREMIUM,
                modifier = Modifier.padding(start = 6.dp)
            )
        }
    }
}
