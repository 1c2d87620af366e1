/*
 * Picks dark or light from the theme mode, then supplies the matching app-only colors through a
 * composition local and the Material3 scheme through MaterialTheme, so content under RLGramTheme
 * reads both from one choice.
 */
package com.example.rlgram.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

import com.example.rlgram.data.ThemeMode

/**
 * When read outside any provider, this falls back to the dark extras.
 */
val LocalRLGramExtraColors = staticCompositionLocalOf { DarkExtraColors }

@Composable
fun RLGramTheme(themeMode: ThemeMode, content: @Composable () -> Unit) {
    val systemDark = isSystemInDarkTheme()
    val dark =
        when (themeMode) {
            ThemeMode.DARK -> true
            ThemeMode.LIGHT -> false
            ThemeMode.SYSTEM -> systemDark
        }
    val scheme = if (dark) RLGramDarkColorScheme else RLGramLightColorScheme
    val extras = if (dark) DarkExtraColors else LightExtraColors
    CompositionLocalProvider(LocalRLGramExtraColors provides extras) {
        MaterialTheme(
            colorScheme = scheme,
            content = content,
        )
    }
}
