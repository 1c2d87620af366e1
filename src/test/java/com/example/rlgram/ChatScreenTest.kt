/*
 * Runs ChatScreen in a compose rule against the server, with fresh accounts in each test and
 * PeerSocket connections acting as the other user. A shared shown state lets one test switch
 * tokens and conversations without calling setContent twice. Helpers poll for text to appear or
 * vanish and read history through the REST API. Each test therefore checks both what the screen
 * shows and what the server stored. The tests cover cached history and read marks, live ticks,
 * typing and presence, the offline queue and failed sends, message actions and forwarding, server
 * search, and a decoy chat that sends nothing.
 */
package com.example.rlgram

import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ApplicationProvider
import com.example.rlgram.data.AppPreferences
import com.example.rlgram.data.MessageCacheStore
import com.example.rlgram.data.OfflineMessageQueue
import com.example.rlgram.network.CreateGroupRequest
import com.example.rlgram.network.CryptoManager
import com.example.rlgram.network.EnsureDmRequest
import com.example.rlgram.network.JwtUserId
import com.example.rlgram.network.MarkReadRequest
import com.example.rlgram.network.NetworkConnectivity
import com.example.rlgram.network.NetworkUiState
import com.example.rlgram.network.OfflineSync
import com.example.rlgram.network.PeerSocket
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.SocketManager
import com.example.rlgram.network.newAccount
import com.example.rlgram.network.sendText
import com.example.rlgram.security.E2eeManager
import com.example.rlgram.ui.theme.AccentPurple
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The chat screen as MainActivity's "chat" route calls it, with a peer on the server in stubs/. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Every PeerSocket opened by peer() is kept here and closed in close(), so sockets do not
     * outlive a test.
     */
    private val peers = mutableListOf<PeerSocket>()

    @Before
    fun keys() = E2eeManager.init(context)

    @After
    fun close() {
        SocketManager.disconnect()
        peers.forEach { it.close() }
    }

    /**
     * Creates an account and uploads its device keys. The search test calls newAccount directly to
     * skip the upload.
     */
    private fun account(prefix: String, nickname: String? = null) = runBlocking {
        newAccount(prefix, nickname).also { E2eeManager.ensureKeysUploaded(it) }
    }

    private fun id(token: String) = JwtUserId.fromBearerToken(token)

    private fun dm(me: String, peer: String) =
        runBlocking { RetrofitClient.api.ensureDmConversation(me, EnsureDmRequest(id(peer))).body()!!.conversationId }

    /**
     * Opens a socket as the token's owner. The event names passed are the ones the tests later
     * await on it.
     */
    private fun peer(token: String, vararg events: String) = PeerSocket(token, *events).also { peers += it }

    private val shown = mutableStateOf<(@androidx.compose.runtime.Composable () -> Unit)?>(null)

    /**
     * type is "dm" or "group", and peerId is 0 for a group. The host composable is installed only
     * on the first call; later calls recompose with the new screen.
     */
    private fun open(token: String, cid: Int, type: String, me: String, peerId: Int, title: String, decoy: Boolean = false) {
        if (shown.value == null) compose.setContent { shown.value?.invoke() }
        shown.value = { ChatScreen(token, cid, type, id(me), peerId, title, {}, null, {}, null, {}, {}, decoy, false) }
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits until no node contains the text, which proves a deleted bubble has left the screen.
     */
    private fun waitGone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    private fun send(text: String) {
        // onNode requires a single set-text node, here the composer. Dialogs that add another
        // field are handled with onAllNodes instead.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("Отправить").performClick()
    }

    private fun menu(bubble: String, item: String) {
        // Presses the last node with exactly that text, then picks the item from the menu that
        // opens.
        compose.onAllNodesWithText(bubble).onLast().performTouchInput { longClick() }
        compose.onNodeWithText(item).performClick()
    }

    private fun history(token: String, cid: Int) = runBlocking { RetrofitClient.api.getConversationMessages(token, cid).body()!!.messages }

    @Test
    fun dmAndGroupHistoryLoadDecryptedFromTheCacheFirstAndAreMarkedRead() {
        val me = account("reader")
        val bob = account("bob", "Боб")
        // The block's value is the conversation id returned by the second sendText, which is used
        // as the DM.
        val cid = runBlocking {
            sendText(bob, id(me), "первое")
            sendText(bob, id(me), "второе")
        }
        open(me, cid, "dm", me, id(bob), "Боб")
        waitFor("второе")
        waitFor("первое") // each bubble decrypts its own text, so one may show before the other
        // "Сегодня" is the day heading. Both messages were sent during the test, so they fall
        // under it.
        compose.onNodeWithText("Сегодня").assertExists()
        // Opening the chat must mark it read: the single dialog of the reader must reach zero
        // unread within 10 s.
        compose.waitUntil(10_000) { runBlocking { RetrofitClient.api.getDialogs(me).body()!!.dialogs.single().unread_count == 0 } }
        // Both messages are also stored in MessageCacheStore under cid, which the reopen with a
        // refused token below relies on.
        assertEquals(2, MessageCacheStore.load(context, cid).size)

        // Opened again with a token the server refuses, the cached history still shows.
        open("Bearer refused", cid, "dm", me, id(bob), "Боб")
        waitFor("второе")

        // Bob creates the group with the reader as member and sets up its E2EE before any message,
        // so encryptForChat with isGroup can encrypt for it.
        val group = runBlocking {
            val g = RetrofitClient.api.createGroup(bob, CreateGroupRequest("Клуб", listOf(id(me)))).body()!!.conversation.conversationId
            E2eeManager.setupNewGroupE2ee(bob, g, listOf(id(me)), id(bob))
            g
        }
        val bobSocket = peer(bob)
        // The group message goes over bob's socket with its text already encrypted, not through
        // the REST API.
        bobSocket.emit("send_message", JSONObject().put("conversationId", group)
            .put("text", runBlocking { CryptoManager.encryptForChat(bob, "всем привет", null, group, isGroup = true) }))
        // Waiting until the server stores the message keeps the screen from loading an empty
        // history.
        compose.waitUntil(10_000) { history(me, group).isNotEmpty() }
        open(me, group, "group", me, 0, "Клуб")
        waitFor("всем привет")
        // In a group the sender's nickname shows as well, so Боб must appear.
        waitFor("Боб")
    }

    @Test
    fun sentTextReachesThePeerLiveWithTicksTypingAndPresence() {
        val me = account("sender")
        val bob = account("bob", "Боб")
        val cid = dm(me, bob)
        val bobSocket = peer(bob, "receive_message", "typing_start")
        SocketManager.connect(me)
        open(me, cid, "dm", me, id(bob), "Боб")
        // The presence text "в сети" must show for bob, whose socket is connected.
        waitFor("в сети")

        bobSocket.emit("typing_start", JSONObject().put("conversationId", cid))
        waitFor("печатает…")

        compose.onNode(hasSetTextAction()).performTextInput("привет живьём")
        // Typing into the composer must emit typing_start to the peer before anything is sent.
        bobSocket.await("typing_start")
        compose.onNodeWithText("Отправить").performClick()
        val received = bobSocket.await("receive_message")
        // The text arrives encrypted and is decrypted as bob, with the sender's id and this
        // conversation.
        assertEquals("привет живьём", runBlocking { CryptoManager.decryptForChat(bob, received.getString("text"), id(me), cid, false) })
        // Sent: ✓; on the peer's device: grey ✓✓; read by the peer: purple ✓✓.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("✓").fetchSemanticsNodes().isNotEmpty() }
        // Right after the send, only a single tick may show.
        assertTrue(compose.onAllNodesWithText("✓✓").fetchSemanticsNodes().isEmpty())
        bobSocket.emit("message_delivered", JSONObject().put("messageId", received.getInt("id")))
        compose.waitUntil(10_000) { compose.onAllNodesWithText("✓✓").fetchSemanticsNodes().isNotEmpty() }
        assertNotEquals(AccentPurple, tickColor())
        runBlocking { RetrofitClient.api.markConversationRead(bob, MarkReadRequest(id(me), cid)) }
        compose.waitUntil(10_000) { tickColor() == AccentPurple }
    }

    /**
     * Reads the colour of the drawn ✓✓ through the GetTextLayoutResult semantics action, which
     * fills the list. onNodeWithText needs exactly one ✓✓ node, and single() needs exactly one
     * layout.
     */
    private fun tickColor() = mutableListOf<TextLayoutResult>().also {
        compose.onNodeWithText("✓✓").fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(it)
    }.single().layoutInput.style.color

    @Test
    fun offlineMessageWaitsAndIsSentLaterAndAFailedOneCanBeRetriedOrDeleted() {
        val me = account("offline")
        val bob = account("bob", "Боб")
        val cid = dm(me, bob)
        SocketManager.connect(me)
        // NetworkConnectivity registers callbacks on the shadow ConnectivityManager. The test then
        // calls them by hand to go offline and back online.
        NetworkConnectivity.start(context)
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val cm = shadowOf(manager)
        open(me, cid, "dm", me, id(bob), "Боб")

        // Calling onLost on every registered callback must make the state Offline within 5 s.
        cm.networkCallbacks.forEach { it.onLost(manager.activeNetwork!!) }
        compose.waitUntil(5_000) { NetworkConnectivity.state.value == NetworkUiState.Offline }
        send("пока без сети")
        waitFor("пока без сети")
        // While offline, the message shows on screen but sits only in OfflineMessageQueue; the
        // server has nothing.
        assertEquals(1, OfflineMessageQueue.loadForConversation(context, cid).size)
        assertTrue(history(me, cid).isEmpty())

        // The INTERNET and VALIDATED capabilities together mark the network as usable again.
        val caps = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        cm.networkCallbacks.forEach { it.onCapabilitiesChanged(manager.activeNetwork!!, caps) }
        // Flushing directly means the test does not depend on when reconnecting starts a flush.
        runBlocking { OfflineSync.flushQueue(context, me) }
        // After the flush the server holds exactly one message, the bubble shows ✓, and the queue
        // is empty.
        compose.waitUntil(10_000) { history(me, cid).size == 1 }
        waitFor("✓")
        assertTrue(OfflineMessageQueue.loadForConversation(context, cid).isEmpty())

        // Blocked by the peer, the server refuses the message: retry sends again, delete drops it.
        runBlocking { RetrofitClient.api.blockUser(bob, id(me)) }
        // With the sender blocked, the server refuses the send and the bubble offers Повторить.
        // The retry fails again, with "Пользователь недоступен".
        send("не дойдёт")
        waitFor("Повторить")
        compose.onNodeWithText("Повторить").performClick()
        waitFor("Пользователь недоступен")
        compose.onAllNodesWithText("Удалить").onLast().performClick()
        waitGone("не дойдёт")
        assertTrue(OfflineMessageQueue.loadForConversation(context, cid).isEmpty())
        // Deleting the failed message clears the queue. The server still holds only the one
        // message sent before the block.
        assertEquals(1, history(me, cid).size)
    }

    @Test
    fun replyCopyEditDeleteAndForwardWithTheSendersProfile() {
        val me = account("editor")
        val bob = account("bob", "Боб")
        val carol = account("carol", "Кэрол")
        val cid = runBlocking { sendText(bob, id(me), "исходное") }
        runBlocking { sendText(carol, id(me), "привет от Кэрол") }
        val bobSocket = peer(bob, "receive_message", "message_edited", "message_deleted")
        SocketManager.connect(me)
        open(me, cid, "dm", me, id(bob), "Боб")
        waitFor("исходное")

        menu("исходное", "Копировать")
        // Копировать puts the bubble's decrypted text on the clipboard.
        assertEquals("исходное", context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        menu("исходное", "Ответить")
        waitFor("В ответ")
        send("мой ответ")
        // The reply is stored on the server with reply_to_message_id set.
        compose.waitUntil(10_000) { history(me, cid).any { it.reply_to_message_id != null } }

        // With swipe-to-reply turned on, a 200 px right swipe from the bubble's left edge opens
        // the same reply bar, and ✕ closes it without sending.
        runBlocking { AppPreferences.setSwipeMessageReply(context, true) }
        compose.waitForIdle()
        compose.onNodeWithText("исходное").performTouchInput { swipeRight(startX = left, endX = left + 200f) }
        waitFor("В ответ")
        compose.onNodeWithText("✕").performClick()

        waitFor("мой ответ")
        Thread.sleep(1_100) // an edit within the second it was sent is not marked as one
        menu("мой ответ", "Изменить")
        // The edit dialog's field is the last node with a set-text action, after the composer.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextClearance()
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("исправлено")
        compose.onNodeWithText("Сохранить").performClick()
        waitFor("изменено")
        waitFor("исправлено") // the new text shows once the bubble has decrypted it
        // The edit reaches bob either as the message itself or wrapped in a "message" field, and
        // both shapes are read.
        val edited = bobSocket.await("message_edited")
        assertEquals("исправлено", runBlocking {
            CryptoManager.decryptForChat(bob, (edited.optJSONObject("message") ?: edited).getString("text"), id(me), cid, false)
        })

        menu("исправлено", "Удалить")
        compose.onAllNodesWithText("Удалить").onLast().performClick()
        waitGone("исправлено")
        bobSocket.await("message_deleted")

        // Forwards to Кэрол with both toggles switched on. Going by the assertions below, the
        // first hides the sender and the second adds a profile card as an extra message.
        menu("исходное", "Переслать")
        waitFor("Кэрол")
        compose.onNodeWithText("Скрыть отправителя").assertExists()
        compose.onAllNodes(androidx.compose.ui.test.isToggleable())[0].performClick()
        compose.onAllNodes(androidx.compose.ui.test.isToggleable())[1].performClick()
        compose.onNodeWithText("Кэрол").performClick()
        // Carol's DM already holds her greeting, so forwarding brings it to 3: greeting, forwarded
        // message, card. drop(1) skips the greeting.
        val carolCid = dm(carol, me)
        compose.waitUntil(10_000) { history(carol, carolCid).size == 3 }
        val (forwarded, card) = history(carol, carolCid).drop(1)
        assertEquals(true, forwarded.forward_hide_sender)
        assertEquals("Профиль", runBlocking {
            com.example.rlgram.chat.MessagePreview.labelForDecrypted(CryptoManager.decryptForChat(me, card.text, id(carol), carolCid, false))
        })

        // Deleted on another device meanwhile, the message can't be edited, and the dialog says so.
        send("ещё ответ")
        // Waits until the send has left the offline queue and exactly one bubble shows the text,
        // so the server copy exists before it is deleted.
        compose.waitUntil(10_000) {
            OfflineMessageQueue.loadForConversation(context, cid).isEmpty() &&
                compose.onAllNodesWithText("ещё ответ").fetchSemanticsNodes().size == 1
        }
        // Deletes the sender's only remaining message here through the API, without the screen's
        // involvement. single fails if more than one is stored.
        runBlocking { RetrofitClient.api.deleteMessage(me, history(me, cid).single { it.sender_id == id(me) }.id) }
        menu("ещё ответ", "Изменить")
        // Saving must fail on the server, and the dialog shows the error.
        compose.onNodeWithText("Сохранить").performClick()
        waitFor("Не удалось изменить сообщение")
    }

    @Test
    fun searchGoesToTheServerAndScrollsToTheResult() {
        // Without a device key of mine the peer's messages are legacy-encrypted, which the server reads.
        val me = runBlocking { newAccount("searcher") }
        val bob = account("bob")
        // Sends "первое сообщение" and then "сообщение 2" through "сообщение 25", keeping the last
        // call's conversation id. Only the first message contains "первое".
        val cid = runBlocking { (listOf("первое сообщение") + (2..25).map { "сообщение $it" }).map { sendText(bob, id(me), it) }.last() }
        open(me, cid, "dm", me, id(bob), "Боб")
        waitFor("сообщение 25")

        compose.onNodeWithContentDescription("Поиск").performClick()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("завтра")
        compose.onNodeWithText("Найти").performClick()
        // A word no message holds must give the empty result.
        waitFor("Ничего не найдено")

        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("первое")
        compose.onNodeWithText("Найти").performClick()
        waitFor("первое сообщение")
        compose.onAllNodesWithText("первое сообщение")[0].performClick()
        // Clicking the result scrolls the chat so the original bubble is composed too. That gives
        // two nodes with the text, the result and the bubble, and the last must be displayed.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("первое сообщение").fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithText("первое сообщение").onLast().assertIsDisplayed()
    }

    @Test
    fun decoyChatShowsTheDecoyMessagesAndSendsNothing() {
        val me = account("decoy")
        // Slot 0's id from DecoyIds serves as both the conversation and the peer, with decoy set.
        open(me, DecoyIds.conversationIdForSlot(0), "dm", me, DecoyIds.conversationIdForSlot(0), "Мама", decoy = true)
        // The first of DecoyDefaults' messages for slot 0 and this user must show.
        waitFor(DecoyDefaults.messagesForSlot(0, id(me), -1).first().text)
        send("тайное")
        waitFor("тайное")
        // The sent text shows on screen, yet the server has no dialog at all for this account.
        assertTrue(runBlocking { RetrofitClient.api.getDialogs(me).body()!!.dialogs.isEmpty() })
    }
}
