package com.example.rlgram.ui.theme

import androidx.compose.ui.graphics.Color

/** App-only tokens (gradients, chat bubbles, status colors) — not part of Material3 [androidx.compose.material3.MaterialTheme.colorScheme]. */
data class RLGramExtraColors(
    val gradientTop: Color,
    val gradientBottom: Color,
    val card: Color,
    val muted: Color,
    val mutedDim: Color,
    val online: Color,
    val bubbleMine: Color,
    val bubbleMineText: Color,
    val bubbleOther: Color,
    val bubbleOtherText: Color,
    val inputBar: Color,
    val inputField: Color,
    val navBar: Color,
    val failedBubble: Color,
    val scaffold: Color,
)
