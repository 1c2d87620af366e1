/*
 * Drives the group info screen with Compose UI tests under Robolectric and confirms each action by
 * reading it back from the server over RetrofitClient. Accounts and groups are created through the
 * API first. open then puts the screen on display through a shared state holder, so one test can
 * show it to the admin and later to another member without a second setContent. The screen's
 * callbacks write into plain fields that the tests assert on. Most steps first wait for the
 * server-side change and then for the new text to appear.
 */
package com.example.rlgram

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.rlgram.network.CreateGroupRequest
import com.example.rlgram.network.GroupSlugRequest
import com.example.rlgram.network.JwtUserId
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.newAccount
import com.example.rlgram.security.E2eeManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Group info as MainActivity's "groupInfo" route calls it, with an admin and a member on the server in stubs/. */
@RunWith(RobolectricTestRunner::class)
class GroupInfoScreenTest {
    /**
     * An activity rule rather than a plain compose rule, so the avatar test can reach
     * compose.activity and its Robolectric shadow to answer the image picker.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val context: Context get() = compose.activity
    /**
     * Holds whatever is on screen. setContent runs once and always renders this value, so
     * assigning a new lambda recomposes with another token or group.
     */
    private val shown = mutableStateOf<(@Composable () -> Unit)?>(null)
    private var deleted = false
    private var mediaOpened = false
    /**
     * Id passed to onMemberClick by the last member tap, and 0 while no member has been tapped.
     */
    private var profileOpened = 0

    /**
     * Runs before each test because account and newGroup both call into E2eeManager.
     */
    @Before
    fun keys() = E2eeManager.init(compose.activity)

    /**
     * Returns the new account's bearer token once its keys are uploaded. runBlocking keeps the
     * test thread waiting until both calls finish.
     */
    private fun account(prefix: String, nickname: String) = runBlocking {
        newAccount(prefix, nickname).also { E2eeManager.ensureKeysUploaded(it) }
    }

    private fun id(token: String) = JwtUserId.fromBearerToken(token)

    /**
     * Each member callback is kept open, so later asserts can see what the screen reported.
     */
    private fun open(token: String, group: Int) {
        // Only the first open installs content; later calls change shown.value alone.
        if (shown.value == null) compose.setContent { shown.value?.invoke() }
        shown.value = {
            GroupInfoScreen(
                token, group, "Группа", currentUserId = id(token), onBackClick = {}, onDeleted = { deleted = true },
                onSharedMediaClick = { mediaOpened = true }, onMemberClick = { profileOpened = it },
            )
        }
    }

    /**
     * Substring match with a 10 s limit; waitUntil throws if the text never appears.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The !! makes any failed or empty response throw instead of returning null.
     */
    private fun details(token: String, group: Int) = runBlocking { RetrofitClient.api.getGroupDetails(token, group).body()!!.conversation }

    /**
     * Taps the first row containing row, replaces the text in the editable node matching field,
     * then taps the last exact match of confirm, taken as the dialog's button when that text
     * occurs more than once.
     */
    private fun dialog(row: String, field: String, value: String, confirm: String = "Сохранить") {
        compose.onAllNodesWithText(row, substring = true).onFirst().performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText(field)).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText(field)).performTextInput(value)
        compose.onAllNodesWithText(confirm).onLast().performClick()
    }

    /**
     * members are tokens and are turned into user ids for both the create call and the E2EE setup;
     * the admin's id is passed separately.
     */
    private fun newGroup(admin: String, vararg members: String) = runBlocking {
        val group = RetrofitClient.api.createGroup(admin, CreateGroupRequest("Команда", members.map { id(it) })).body()!!.conversation.conversationId
        E2eeManager.setupNewGroupE2ee(admin, group, members.map { id(it) }, id(admin))
        group
    }

    @Test
    fun adminActionsReachTheServerAndTheMemberSeesThem() {
        val admin = account("admin", "Админ Группы")
        val bob = account("bob", "Боб Участник")
        val carol = account("carol", "Кэрол Новая")
        val group = newGroup(admin, bob)
        // Kept so the regenerate step can prove the token actually changed.
        val oldToken = details(admin, group).inviteToken
        open(admin, group)
        waitFor("Боб Участник")
        // Two members: the admin who created the group and bob.
        compose.onNodeWithText("2 участников").assertExists()
        compose.onNodeWithText(oldToken!!, substring = true).assertExists()

        dialog("Переименовать группу", "Название", "Новое имя")
        compose.waitUntil(10_000) { details(admin, group).title == "Новое имя" }
        waitFor("Новое имя")

        // A slug another group holds is refused with the server's text; a free one is saved.
        val other = newGroup(admin)
        // nanoTime % 100000 gives a 0..99999 suffix, so runs rarely reuse a slug; a nanoTime
        // ending in 1234567 yields "zanyato34567".
        val taken = "zanyato" + System.nanoTime() % 100000
        // Gives the slug to the second group first, so this group's request for it is refused.
        runBlocking { RetrofitClient.api.updateGroupSlug(admin, other, GroupSlugRequest(taken)) }
        dialog("Публичная ссылка rlg", "rlg/slug", taken)
        waitFor("Ссылка занята")
        val free = "svobodno" + System.nanoTime() % 100000
        dialog("Публичная ссылка rlg", "rlg/slug", free)
        compose.waitUntil(10_000) { details(admin, group).publicSlug == free }
        waitFor("rlg/$free")

        compose.onNodeWithText("Новый invite-токен").performScrollTo().performClick()
        compose.waitUntil(10_000) { details(admin, group).inviteToken != oldToken }
        // The expected text comes from the server, because the new token is not known beforehand.
        waitFor(details(admin, group).inviteToken!!)

        // Switches are picked by position: the first toggleable node is taken as channel mode and
        // the second as hiding members.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        compose.waitUntil(10_000) { details(admin, group).channelMode }
        waitFor("Режим канала")
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        compose.waitUntil(10_000) { details(admin, group).hideMembers }
        // assertIsOn is retried inside runCatching until the switch shows the saved state.
        compose.waitUntil(10_000) { runCatching { compose.onAllNodes(isToggleable())[1].assertIsOn() }.isSuccess }

        // A new member added by tag gets the group key wrapped for them.
        val carolTag = runBlocking { RetrofitClient.api.getUserProfile(carol, id(carol)).body()!!.user!!.tag!! }
        // Carol is added by the tag read from her own profile, not by id.
        dialog("Добавить участника", "@тег", carolTag, "Добавить")
        compose.waitUntil(10_000) { details(admin, group).members.any { it.id == id(carol) } }
        // The wrap is requested with Carol's token, so success means a key exists for her as the
        // new member.
        compose.waitUntil(10_000) { runBlocking { RetrofitClient.api.getMyGroupKeyWrap(carol, group).isSuccessful } }

        waitFor("Кэрол Новая")
        // The last "x" is expected to be the remove button on Carol's row, since she is the newest
        // member.
        compose.onAllNodesWithText("x").onLast().performScrollTo().performClick()
        compose.waitUntil(10_000) { details(admin, group).members.none { it.id == id(carol) } }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Кэрол Новая").fetchSemanticsNodes().isEmpty() }
        waitFor("Боб Участник")

        // The avatar picker's result is uploaded as the group's avatar.
        // A reload started by the removal may still replace the screen: the tap is repeated until a picker starts.
        compose.waitUntil(10_000) {
            // "Н" is the initial of the new title "Новое имя". runCatching swallows taps on a node
            // that a reload has just replaced.
            runCatching { compose.onAllNodesWithText("Н").onFirst().performScrollTo().performClick() }
            // peek leaves the request queued, so the next line can still take it.
            shadowOf(compose.activity).peekNextStartedActivityForResult() != null
        }
        val pick = shadowOf(compose.activity).nextStartedActivityForResult
        val image = File(context.cacheDir, "avatar.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Feeds back a three-byte file's Uri as the picker's result.
        shadowOf(compose.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        compose.waitUntil(10_000) { details(admin, group).avatarUrl != null }
        waitFor("Боб Участник")

        assertEquals(2, compose.onAllNodesWithText("admin").fetchSemanticsNodes().size) // the role label and the hand-over button
        // The last "admin" node is taken as the hand-over button; the change is then read with
        // bob's own token.
        compose.onAllNodesWithText("admin").onLast().performScrollTo().performClick()
        compose.waitUntil(10_000) { details(bob, group).myRole == "admin" }

        // The member, now admin, sees the changes and deletes the group.
        open(bob, group)
        waitFor("Новое имя")
        compose.onNodeWithText("Режим канала").assertExists()
        // The first "Удалить группу" opens the confirmation and the last one confirms it.
        compose.onAllNodesWithText("Удалить группу").onFirst().performScrollTo().performClick()
        compose.onAllNodesWithText("Удалить группу").onLast().performClick()
        compose.waitUntil(10_000) { deleted }
        // Read as bob after deletion: the group no longer exists for him.
        assertEquals(404, runBlocking { RetrofitClient.api.getGroupDetails(bob, group).code() })
    }

    @Test
    fun memberOpensAProfileAndSharedMediaAndLeaves() {
        val admin = account("admin", "Админ Группы")
        val bob = account("bob", "Боб Участник")
        val group = newGroup(admin, bob)
        open(bob, group)
        waitFor("Админ Группы")
        // A plain member gets no rename row.
        compose.onNodeWithText("Переименовать группу").assertDoesNotExist()

        compose.onNodeWithText("Админ Группы").performClick()
        // Tapping a member row reports that member's id through onMemberClick.
        assertEquals(id(admin), profileOpened)
        compose.onNodeWithText("Картинки и видео из переписки", substring = true).performClick()
        assertTrue(mediaOpened)

        // For a member this button leaves the group with no confirmation step, and onDeleted still
        // fires.
        compose.onNodeWithText("Удалить группу").performScrollTo().performClick()
        compose.waitUntil(10_000) { deleted }
        assertTrue(details(admin, group).members.none { it.id == id(bob) })
        // Only checked to be anything but 200, since bob has left rather than the group being
        // deleted.
        assertNotEquals(200, runBlocking { RetrofitClient.api.getGroupDetails(bob, group).code() })
    }
}
