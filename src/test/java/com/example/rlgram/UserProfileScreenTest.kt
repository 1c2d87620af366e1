package com.example.rlgram

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasSetTextAction
import com.example.rlgram.network.JwtUserId
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.newAccount
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The peer profile: loaded from the server, then blocked and reported from its actions. */
@RunWith(RobolectricTestRunner::class)
class UserProfileScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun profileLoadsThenBlockAndReportReachTheServer() {
        val (me, peerId) = runBlocking { newAccount("viewer") to JwtUserId.fromBearerToken(newAccount("peer", "Вера Петрова")) }
        compose.setContent { UserProfileScreen(me, peerId, fallbackUsername = "Пользователь $peerId", onBackClick = {}) }

        compose.waitUntil(5_000) { compose.onAllNodesWithText("Вера Петрова").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Заблокировать").performScrollTo().performClick()
        compose.onAllNodesWithText("Заблокировать")[1].performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Разблокировать").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(runBlocking { RetrofitClient.api.getBlockStatus(me, peerId).body()!!.blocked })

        compose.onNodeWithText("Пожаловаться").performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("спам")
        compose.onNodeWithText("Отправить").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Жалоба отправлена.").fetchSemanticsNodes().isNotEmpty() }
    }
}
