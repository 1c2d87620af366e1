package com.example.rlgram.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.rlgram.network.newAccount
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Web login from a deep-link session: confirming sends the approval and closes the screen. */
@RunWith(RobolectricTestRunner::class)
class WebQrScanScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun confirmedSessionIsApproved() {
        val token = runBlocking { newAccount("web") }
        var approved = false
        compose.setContent { WebQrScanScreen(token, "session-42", onBackClick = {}, onApproved = { approved = true }) }

        compose.onNodeWithText("Подтвердить вход").performClick()
        compose.waitUntil(5_000) { approved }
    }
}
