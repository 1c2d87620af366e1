/*
 * Gives composables shorthand access to the app-only colors that the surrounding theme provides.
 */
package com.example.rlgram.ui.theme

import androidx.compose.runtime.Composable

object RLGramTheme {
    val extra: RLGramExtraColors
        @Composable get() = LocalRLGramExtraColors.current
}
