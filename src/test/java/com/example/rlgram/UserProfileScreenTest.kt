/*
 * Runs two Compose tests of UserProfileScreen for another user's profile. The first blocks the
 * peer and checks the flag through the block-status API, then files a report and waits for its
 * confirmation text. The second sends a message first, so that a conversation id exists for the
 * screen's mute and pin actions. It also keeps the peer's socket open until the screen shows the
 * peer as online.
 */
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
import com.example.rlgram.network.PeerSocket
import com.example.rlgram.network.newAccount
import com.example.rlgram.network.sendText
import androidx.compose.ui.test.isToggleable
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
        // The viewer keeps its token; for the peer only the user id is needed.
        val (me, peerId) = runBlocking { newAccount("viewer") to JwtUserId.fromBearerToken(newAccount("peer", "Вера Петрова")) }
        compose.setContent { UserProfileScreen(me, peerId, fallbackUsername = "Пользователь $peerId", onBackClick = {}) }

        compose.waitUntil(5_000) { compose.onAllNodesWithText("Вера Петрова").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Заблокировать").performScrollTo().performClick()
        // The second "Заблокировать" node is the confirm button of the dialog the first tap
        // opened.
        compose.onAllNodesWithText("Заблокировать")[1].performClick()
        // The button's label flips once the block is saved.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Разблокировать").fetchSemanticsNodes().isNotEmpty() }
        // Confirmed on the server with the viewer's token.
        assertTrue(runBlocking { RetrofitClient.api.getBlockStatus(me, peerId).body()!!.blocked })

        compose.onNodeWithText("Пожаловаться").performScrollTo().performClick()
        // The report dialog is expected to have a single editable field.
        compose.onNode(hasSetTextAction()).performTextInput("спам")
        compose.onNodeWithText("Отправить").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Жалоба отправлена.").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun presenceMutePinAndSharedMedia() {
        val me = runBlocking { newAccount("viewer") }
        val peer = runBlocking { newAccount("peer", "Онлайн Олег") }
        val peerId = JwtUserId.fromBearerToken(peer)
        // The conversation id from sendText is passed to the screen; the first test leaves it out.
        val cid = runBlocking { sendText(me, peerId, "привет") }
        // The peer's socket is open while the screen loads; once "в сети" is shown it is closed.
        val peerSocket = PeerSocket(peer)
        var mediaOpened = false
        compose.setContent {
            UserProfileScreen(me, peerId, cid, "Пользователь $peerId", onBackClick = {}, onSharedMediaClick = { mediaOpened = true })
        }
        // Wait up to 5 s for the peer to appear online before closing its socket.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("в сети").fetchSemanticsNodes().isNotEmpty() }
        peerSocket.close()

        // single() fails unless the viewer has exactly one dialog, the one the message created.
        fun dialog() = runBlocking { RetrofitClient.api.getDialogs(me).body()!!.dialogs.single() }
        // Mute is expected to be the only toggleable node on this screen.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.waitUntil(5_000) { dialog().muted }
        compose.onNodeWithText("Закрепить чат").performScrollTo().performClick()
        compose.waitUntil(5_000) { dialog().pinned }
        compose.onNodeWithText("Общие медиа").performScrollTo().performClick()
        // onSharedMediaClick fires synchronously on the click.
        assertTrue(mediaOpened)
    }
}
