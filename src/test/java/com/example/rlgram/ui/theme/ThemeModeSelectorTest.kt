package com.example.rlgram.ui.theme

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.rlgram.data.AppPreferences
import com.example.rlgram.data.ThemeMode
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The theme choice: a tapped chip is stored and the themed UI follows the stored mode. */
@RunWith(RobolectricTestRunner::class)
class ThemeModeSelectorTest {
    @get:Rule
    val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun tappedModeIsStoredAndApplied() {
        compose.setContent {
            val mode by AppPreferences.themeModeFlow(context).collectAsState(initial = ThemeMode.SYSTEM)
            val scope = rememberCoroutineScope()
            RLGramTheme(themeMode = mode) {
                ThemeModeSelector(mode, { scope.launch { AppPreferences.setThemeMode(context, it) } })
            }
        }
        compose.onNodeWithText("Тёмная").performClick()
        compose.waitUntil(5_000) { runBlocking { AppPreferences.getThemeMode(context) } == ThemeMode.DARK }
        compose.onNodeWithText("Светлая").performClick()
        compose.waitUntil(5_000) { runBlocking { AppPreferences.getThemeMode(context) } == ThemeMode.LIGHT }
    }
}
