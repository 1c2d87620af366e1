/*
 * Launches MainActivity under Robolectric with native graphics and checks that its application
 * object is RLGramApplication. It waits up to 15 s for a node with the text "Регистрация", then
 * draws the window's decor view into a bitmap and writes it as a PNG that must not be empty.
 */
package com.example.rlgram

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: MainActivity opened with the app's own application class, its first screen written
 * to target/start.png (the README's start command runs just this).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun theAppOpensOnTheWelcomeScreen() {
        assertTrue(compose.activity.application is RLGramApplication)
        // Polling lets start-up work that runs asynchronously finish before the screenshot is
        // taken. The wait fails the test after 15,000 ms.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Регистрация").fetchSemanticsNodes().isNotEmpty() }
        val shot = File("target/start.png")
        val view = compose.activity.window.decorView
        // The bitmap takes the decor view's current size, so the view must already be laid out. A
        // zero width or height would make createBitmap throw.
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        shot.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(shot.length() > 0)
    }
}
