/*
 * Drives HomeDialogsScreen against the server with new accounts whose E2EE keys are uploaded.
 * Messages sent by sendText therefore arrive encrypted, and the list must show them decrypted. The
 * tests cover the socket-driven refresh and the cached rows, the filter tabs and local search,
 * server search that opens a DM, swipe and menu actions, and creating and joining groups. Each
 * check waits on text in the semantics tree or polls the server's dialog list, because both change
 * asynchronously. E2eeManager is set up before every test and SocketManager is disconnected after
 * it.
 */
package com.example.rlgram.ui

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import com.example.rlgram.ChatTarget
import com.example.rlgram.network.CreateGroupRequest
import com.example.rlgram.network.JwtUserId
import com.example.rlgram.network.NetworkConfig
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.SocketManager
import com.example.rlgram.network.newAccount
import com.example.rlgram.network.sendText
import com.example.rlgram.security.E2eeManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The dialog list, as MainShell shows it, against the server in stubs/. */
@RunWith(RobolectricTestRunner::class)
class HomeDialogsScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The last chat target the screen asked to open; tests wait for it to become non-null or to
     * change.
     */
    private var opened: ChatTarget? = null

    @Before
    fun keys() = E2eeManager.init(context)

    @After
    fun closeSocket() = SocketManager.disconnect()

    private fun show(token: String) = compose.setContent {
        // decoyMode = false shows the account's real dialog list.
        HomeDialogsScreen(authToken = token, onDialogClick = { opened = it }, onUnreadSumChanged = {}, modifier = Modifier, decoyMode = false)
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun waitGone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun account(prefix: String, nickname: String? = null) = runBlocking {
        // Every account uploads its keys, so sendText to it encrypts end to end.
        newAccount(prefix, nickname).also { E2eeManager.ensureKeysUploaded(it) }
    }

    @Test
    fun listShowsDecryptedRowsIsCachedAndFollowsTheSocket() {
        val me = account("home")
        val bob = account("bob", "Боб Сокетов")
        // Bob writes first, so the list opens with one unread row from him.
        runBlocking { sendText(bob, JwtUserId.fromBearerToken(me), "привет из шифра") }
        SocketManager.connect(me)
        // The token is held in state: setting it to null removes the screen and a new value brings
        // it back, as the end of this test does.
        val token = mutableStateOf<String?>(me)
        compose.setContent {
            token.value?.let { HomeDialogsScreen(authToken = it, onDialogClick = {}, onUnreadSumChanged = {}, modifier = Modifier, decoyMode = false) }
        }
        waitFor("привет из шифра")
        compose.onNodeWithText("Боб Сокетов").assertExists()
        // "1" is the unread-count badge on Bob's row.
        compose.onNodeWithText("1").assertExists()

        // The poll reloads every 3 s of the clock; with the clock held, only the socket can.
        compose.mainClock.autoAdvance = false
        // Elapsed virtual time is measured from here; each pass advances the clock 16 ms and
        // sleeps 20 ms of real time so the socket event can arrive.
        val start = compose.mainClock.currentTime
        runBlocking { sendText(bob, JwtUserId.fromBearerToken(me), "второе") }
        while (compose.onAllNodesWithText("второе").fetchSemanticsNodes().isEmpty()) {
            compose.mainClock.advanceTimeBy(16)
            Thread.sleep(20)
            // The limit of 2.5 s of virtual time stays under the 3 s poll, so only a socket push
            // can have brought in the new row.
            assertTrue("no socket refresh", compose.mainClock.currentTime - start < 2_500)
        }
        // Restores the normal clock for the rest of the test.
        compose.mainClock.autoAdvance = true

        // A second opening that the server refuses still shows the cached rows.
        token.value = null
        // With no token the screen is gone, and its rows must go with it.
        waitGone("второе")
        // The server refuses this token, so the rows that reappear can only come from the cache.
        token.value = "Bearer refused"
        waitFor("второе")
    }

    @Test
    fun filtersAndLocalSearch() {
        val me = account("filter")
        val meId = JwtUserId.fromBearerToken(me)
        runBlocking {
            sendText(account("ann", "Анна Непрочитанная"), meId, "a")
            sendText(me, JwtUserId.fromBearerToken(account("zed", "Зоя Прочитанная")), "b")
            RetrofitClient.api.createGroup(me, CreateGroupRequest("Группа фильтра"))
        }
        show(me)
        waitFor("Группа фильтра")

        // The unread filter must hide Zoe's row and keep Ann's.
        compose.onNodeWithText("Непрочит.").performClick()
        waitGone("Зоя Прочитанная")
        compose.onNodeWithText("Анна Непрочитанная").assertExists()
        compose.onNodeWithText("Группы").performClick()
        waitGone("Анна Непрочитанная")
        compose.onNodeWithText("Группа фильтра").assertExists()

        compose.onNodeWithText("Все").performClick()
        // Lower-case "зоя" must still match "Зоя Прочитанная", and the group must disappear.
        compose.onNode(hasSetTextAction()).performTextInput("зоя")
        waitGone("Группа фильтра")
        compose.onNodeWithText("Зоя Прочитанная").assertExists()
    }

    @Test
    fun serverSearchOpensTheDmPicksAmongSeveralOrSaysNotFound() {
        val me = account("finder")
        // A unique nickname, so the server search returns exactly one user.
        val unique = "уник" + System.nanoTime()
        val peerId = JwtUserId.fromBearerToken(account("p", unique))
        val twin = "близнец" + System.nanoTime()
        // Two users share a prefix, so searching for it yields several matches and a list to pick
        // from.
        account("t1", "$twin один"); account("t2", "$twin два")
        show(me)
        // The empty state, since this account has no dialogs yet.
        waitFor("Нет диалогов")
        // The first clickable node that is not a text field is taken as the search button.
        val searchButton = compose.onAllNodes(hasClickAction() and !hasSetTextAction())[0]

        compose.onNode(hasSetTextAction()).performTextInput(unique)
        searchButton.performClick()
        compose.waitUntil(10_000) { opened != null }
        // A single match opens the DM at once, with the user's id and nickname as the title.
        assertEquals(peerId, opened!!.peerUserId)
        assertEquals(unique, opened!!.title)

        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(twin)
        searchButton.performClick()
        waitFor("Найденные пользователи")
        compose.onNodeWithText("$twin два", substring = true).performClick()
        // opened still holds the earlier target, so the wait is on its title changing.
        compose.waitUntil(10_000) { opened!!.title == "$twin два" }

        compose.onNode(hasSetTextAction()).performTextClearance()
        // The name is made unique with the time, so no user matches.
        compose.onNode(hasSetTextAction()).performTextInput("никого-" + System.nanoTime())
        searchButton.performClick()
        waitFor("Никого не найдено")
    }

    @Test
    fun swipesMenuAndPinChangeTheServer() {
        val me = account("swiper")
        val meId = JwtUserId.fromBearerToken(me)
        val cid = runBlocking { sendText(account("sw", "Свайп Собеседник"), meId, "прочти") }
        // Lists are read with 0 and with 1; the archive swipe below is expected to move the row
        // into list 1.
        suspend fun row() = RetrofitClient.api.getDialogs(me, 0).body()!!.dialogs.singleOrNull()
        suspend fun archived() = RetrofitClient.api.getDialogs(me, 1).body()!!.dialogs.singleOrNull()
        show(me)
        waitFor("Свайп Собеседник")

        // Right: marks read; left: archives.
        compose.onNodeWithText("Свайп Собеседник").performTouchInput { swipeRight(startX = centerX - 40f, endX = centerX + 260f) }
        // The server must report the row's unread count as 0 first.
        compose.waitUntil(10_000) { runBlocking { row()?.unread_count == 0 } }
        // Then the "1" badge must disappear from the screen.
        waitGone("1")
        // The left swipe moves 270 px and must put the conversation into the archive on the
        // server.
        compose.onNodeWithText("Свайп Собеседник").performTouchInput { swipeLeft(startX = centerX + 150f, endX = centerX - 120f) }
        compose.waitUntil(10_000) { runBlocking { archived()?.conversationId() == cid } }
        waitGone("Свайп Собеседник")

        // In the archive the row menu brings it back; then pin, unpin and delete from the menu.
        compose.onNodeWithText("Архив").performClick()
        waitFor("Свайп Собеседник")
        menu("Вернуть")
        compose.waitUntil(10_000) { runBlocking { row() != null } }
        // The "Чаты" label can appear more than once, so the last node is clicked to return to the
        // main list.
        compose.onAllNodesWithText("Чаты").onLast().performClick()
        waitFor("Свайп Собеседник")
        menu("Закрепить")
        compose.waitUntil(10_000) { runBlocking { row()?.pinned == true } }
        // A pinned row must show the pin emoji.
        waitFor("📌")
        menu("Открепить")
        compose.waitUntil(10_000) { runBlocking { row()?.pinned == false } }
        menu("Удалить")
        // After delete, the main list holds no row for this account.
        compose.waitUntil(10_000) { runBlocking { row() == null } }
    }

    private fun menu(item: String) {
        // Opens the first row's action menu; at these points the list has a single row.
        compose.onAllNodes(hasContentDescription("Действия"))[0].performClick()
        // The last node with the item's text is taken to be the menu entry.
        compose.onAllNodesWithText(item).onLast().performClick()
    }

    @Test
    fun createAGroupWithItsKeyAndJoinByTokenAndByLink() {
        val me = account("creator")
        show(me)
        waitFor("Нет диалогов")
        compose.onNodeWithText("Создать группу").performClick()
        // The group-name field is found by its "Название" label.
        compose.onNode(hasSetTextAction() and hasText("Название")).performTextInput("Новая команда")
        compose.onNodeWithText("Создать").performClick()
        compose.waitUntil(10_000) { opened != null }
        val created = opened!!
        assertTrue(created.isGroup)
        assertEquals("Новая команда", created.title)
        runBlocking {
            // The creator must have a wrapped group key on the server and the group key locally.
            assertTrue(RetrofitClient.api.getMyGroupKeyWrap(me, created.conversationId).isSuccessful)
            assertTrue(E2eeManager.hasGroupKey(created.conversationId))
        }

        val owner = account("owner")
        val (byToken, byLink) = runBlocking {
            // Another account creates two groups, so each can be joined in a different way: by the
            // raw invite token and by the link apiBaseUrl + "g/" + token.
            listOf("По коду", "По ссылке").map { RetrofitClient.api.createGroup(owner, CreateGroupRequest(it)).body()!!.conversation }
        }
        for ((group, input) in listOf(byToken to byToken.inviteToken!!, byLink to NetworkConfig.apiBaseUrl() + "g/" + byLink.inviteToken)) {
            compose.onNodeWithText("Присоединиться").performClick()
            compose.onNode(hasSetTextAction() and hasText("Ссылка или код")).performTextInput(input)
            // The last "Присоединиться" node is the dialog's confirm button, not the list button
            // with the same label.
            compose.onAllNodesWithText("Присоединиться").onLast().performClick()
            // A successful join opens that group, so the wait is on its conversation id.
            compose.waitUntil(10_000) { opened?.conversationId == group.conversationId }
            val members = runBlocking { RetrofitClient.api.getGroupDetails(me, group.conversationId).body()!!.conversation.members }
            // Membership is confirmed on the server, not only on screen.
            assertTrue(members.any { it.id == JwtUserId.fromBearerToken(me) })
        }
    }
}
