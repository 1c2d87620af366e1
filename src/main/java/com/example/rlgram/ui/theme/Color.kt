/*
 * Defines the app's dark and light palettes. Private raw values feed two RLGramExtraColors sets
 * for app-specific roles and two Material 3 color schemes for the standard roles. The accent,
 * online, error and record colors are public and shared by both themes; the rest stay private to
 * this file. In each theme, primary reuses the "mine" bubble color, so Material components match
 * the user's own bubbles.
 */
package com.example.rlgram.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

private val DarkBackground = Color(0xFF050508)
private val DarkSurface = Color(0xFF1C1C24)
private val DarkSurfaceVariant = Color(0xFF2A2A36)
private val DarkGradientTop = Color(0xFF12121A)

/**
 * AccentPurple becomes bubbleMine and primary in both themes. OnlineBlue becomes online and
 * secondary, and ErrorRed is the error color in both schemes.
 */
val AccentPurple = Color(0xFF6C5CE7)
val OnlineBlue = Color(0xFF4FC3F7)
val ErrorRed = Color(0xFFFF6B6B)
val RecordRed = Color(0xFFE53935)

/**
 * DarkMuted serves both as the extras' muted and as the scheme's onSurfaceVariant, so muted text
 * looks the same in custom and Material components.
 */
private val DarkMuted = Color(0xFF8888A0)
private val DarkMutedDim = Color(0xFF666680)
private val DarkOnSurface = Color(0xFFE0E0E8)
private val DarkBubbleMine = AccentPurple
private val DarkBubbleMineText = Color.White
private val DarkBubbleOther = Color(0xFF3A3A3C)
private val DarkBubbleOtherText = Color.White
/**
 * The input bar and the nav bar share one value in the dark set, as they do in the light set,
 * where both are white.
 */
private val DarkInputBar = Color(0xFF0D0D12)
private val DarkInputField = Color(0xFF1A1A1A)
private val DarkNavBar = Color(0xFF0D0D12)
private val DarkFailedBubble = Color(0xFF5C1F1F)

/**
 * Light values mirror the dark names. LightGradientBottom has no dark counterpart because the dark
 * set reuses its background for gradientBottom.
 */
private val LightBackground = Color(0xFFF4F4F8)
private val LightSurface = Color.White
private val LightSurfaceVariant = Color(0xFFE8E8F0)
private val LightGradientTop = Color(0xFFF0F0F6)
private val LightGradientBottom = Color(0xFFE4E4EE)
private val LightMuted = Color(0xFF6B6B80)
private val LightMutedDim = Color(0xFF9090A8)
private val LightOnSurface = Color(0xFF1A1A24)
private val LightBubbleMine = AccentPurple
private val LightBubbleMineText = Color.White
private val LightBubbleOther = Color(0xFFE4E4EC)
private val LightBubbleOtherText = Color(0xFF1A1A24)
private val LightInputBar = Color.White
private val LightInputField = Color(0xFFF0F0F6)
private val LightNavBar = Color.White
private val LightFailedBubble = Color(0xFFFFEBEE)

/**
 * Both gradientBottom and scaffold reuse DarkBackground, so the gradient ends on the page
 * background.
 */
val DarkExtraColors = RLGramExtraColors(
    gradientTop = DarkGradientTop,
    gradientBottom = DarkBackground,
    card = DarkSurface,
    muted = DarkMuted,
    mutedDim = DarkMutedDim,
    online = OnlineBlue,
    bubbleMine = DarkBubbleMine,
    bubbleMineText = DarkBubbleMineText,
    bubbleOther = DarkBubbleOther,
    bubbleOtherText = DarkBubbleOtherText,
    inputBar = DarkInputBar,
    inputField = DarkInputField,
    navBar = DarkNavBar,
    failedBubble = DarkFailedBubble,
    scaffold = DarkBackground
)

/**
 * Unlike the dark set, gradientBottom has its own value here. Only scaffold reuses the
 * background.
 */
val LightExtraColors = RLGramExtraColors(
    gradientTop = LightGradientTop,
    gradientBottom = LightGradientBottom,
    card = LightSurface,
    muted = LightMuted,
    mutedDim = LightMutedDim,
    online = OnlineBlue,
    bubbleMine = LightBubbleMine,
    bubbleMineText = LightBubbleMineText,
    bubbleOther = LightBubbleOther,
    bubbleOtherText = LightBubbleOtherText,
    inputBar = LightInputBar,
    inputField = LightInputField,
    navBar = LightNavBar,
    failedBubble = LightFailedBubble,
    scaffold = LightBackground
)

/**
 * Outline reuses surfaceVariant, so borders match the variant surfaces; onBackground is plain
 * white, while onSurface takes DarkOnSurface.
 */
val RLGramDarkColorScheme: ColorScheme = darkColorScheme(
    primary = DarkBubbleMine,
    onPrimary = Color.White,
    secondary = OnlineBlue,
    background = DarkBackground,
    onBackground = Color.White,
    surface = DarkSurface,
    onSurface = DarkOnSurface,
    surfaceVariant = DarkSurfaceVariant,
    onSurfaceVariant = DarkMuted,
    error = ErrorRed,
    outline = DarkSurfaceVariant
)

/**
 * LightOnSurface serves both onBackground and onSurface here, and its value equals
 * LightBubbleOtherText.
 */
val RLGramLightColorScheme: ColorScheme = lightColorScheme(
    primary = LightBubbleMine,
    onPrimary = Color.White,
    secondary = OnlineBlue,
    background = LightBackground,
    onBackground = LightOnSurface,
    surface = LightSurface,
    onSurface = LightOnSurface,
    surfaceVariant = LightSurfaceVariant,
    onSurfaceVariant = LightMuted,
    error = ErrorRed,
    outline = LightSurfaceVariant
)
