/*
 * Tests the user's own profile screen under Robolectric against the server. show wraps
 * ProfileScreen in key(generation), so raising generation discards the screen's remembered state
 * and builds a fresh one in the same composition. Callbacks write theme, stealth and deleted into
 * plain fields. Server state is read back through me and through login attempts. Info dialogs are
 * waited for and dismissed with closeInfo before the next step.
 */
package com.example.rlgram

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.rlgram.data.AppPreferences
import com.example.rlgram.data.ThemeMode
import com.example.rlgram.network.LoginRequest
import com.example.rlgram.network.NetworkConfig
import com.example.rlgram.network.RegisterRequest
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.newAccount
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The own profile on the Profile tab, as MainShell shows it, against the server in stubs/. */
@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * JUnit builds a new instance for each test, so each test registers under its own
     * nanoTime-based login.
     */
    private val login = "prof" + System.nanoTime()
    private var theme = ThemeMode.SYSTEM
    private var stealth = false
    private var deleted = false
    /**
     * Snapshot state read inside setContent, so incrementing it recomposes through key with a new
     * identity.
     */
    private val generation = mutableIntStateOf(0)

    private fun show(token: String) = compose.setContent {
        key(generation.intValue) {
            ProfileScreen(
                authToken = token, loggedInUsername = login, stealthMode = stealth, onStealthModeChange = { stealth = it },
                themeMode = theme, onThemeModeChange = { theme = it }, onLogout = {}, onAccountDeleted = { deleted = true },
                onPremiumClick = {}, onAdminQrClick = {}, onWebQrClick = {}, onPinSettingsClick = {}, decoyMode = false,
                modifier = Modifier,
            )
        }
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Clears the field before typing, so the result is exactly value and not appended to the
     * loaded text.
     */
    private fun type(field: String, value: String) {
        compose.onNode(hasSetTextAction() and hasText(field)).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText(field)).performTextInput(value)
    }

    /**
     * !! on both body and user makes a failed profile read throw rather than pass silently.
     */
    private fun me(token: String) = runBlocking { RetrofitClient.api.getProfile(NetworkConfig.profileRelativeUrl(), token).body()!!.user!! }

    /**
     * The dialog must be closed with OK before the form can be used again.
     */
    private fun closeInfo(text: String) {
        waitFor(text)
        compose.onNodeWithText("OK").performClick()
    }

    @Test
    fun editedProfileAvatarAndSettingsAreSaved() {
        val token = runBlocking { newAccount(login, "Старый ник") }
        // A tag that already belongs to another account, used to force the "taken" error.
        val taken = me(runBlocking { newAccount("other") }).tag!!
        show(token)
        waitFor("Старый ник")

        type("Ник", "Новый ник")
        type("Тег", taken)
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        closeInfo("Тег занят")
        // nanoTime % 1_000_000 gives a 0..999999 suffix; a nanoTime ending in 98765432 yields
        // "tag765432".
        type("Тег", "tag" + System.nanoTime() % 1_000_000)
        type("О себе", "люблю тесты")
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        closeInfo("Профиль сохранён")
        // Compares nickname and bio as one pair, so a failure shows both values.
        assertEquals("Новый ник" to "люблю тесты", me(token).let { it.nickname to it.bio })

        // The avatar picker's result is uploaded as the profile photo.
        compose.onAllNodesWithText("Н")[0].performClick()
        // Takes the picker request the avatar tap started and answers it with a small file, as a
        // gallery would.
        val pick = shadowOf(compose.activity).nextStartedActivityForResult
        val image = File(compose.activity.cacheDir, "me.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(compose.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        compose.waitUntil(10_000) { me(token).avatarUrl != null }

        compose.onNodeWithText("Тёмная").performScrollTo().performClick()
        // The callback runs synchronously on the click, so no wait is needed.
        assertEquals(ThemeMode.DARK, theme)
        compose.onNodeWithText("Режим инкогнито").performScrollTo()
        // Selected by position: after scrolling to the incognito row, the fourth toggleable node
        // is taken as its switch.
        compose.onAllNodes(isToggleable())[3].performClick()
        assertTrue(stealth)

        // The archive swipe, switched off, stays off in a new screen.
        compose.onNodeWithText("Архив по свайпу").performScrollTo()
        compose.onAllNodes(isToggleable())[0].performClick()
        // Waits until the off value is stored in AppPreferences, so the rebuilt screen reads it
        // from storage.
        compose.waitUntil(5_000) { runBlocking { !AppPreferences.swipeSettingsFlow(compose.activity).first().dialogArchive } }
        // Forces a new screen instance, which must load the setting again instead of keeping
        // remembered state.
        generation.intValue++
        compose.waitForIdle()
        compose.onNodeWithText("Архив по свайпу").performScrollTo()
        compose.onAllNodes(isToggleable())[0].assertIsOff()
    }

    @Test
    fun passwordIsChangedAndTheAccountDeleted() {
        val token = runBlocking {
            // Registers directly instead of through newAccount because the test needs to know the
            // password.
            RetrofitClient.api.register(RegisterRequest(login, login, "secret1"))
            "Bearer " + RetrofitClient.api.login(LoginRequest(login, "secret1")).body()!!.token
        }
        show(token)
        compose.onNodeWithText("Сменить пароль").performScrollTo().performClick()
        type("Текущий пароль", "wrong-one")
        type("Новый пароль", "newsecret")
        compose.onNodeWithText("Сменить").performClick()
        // A wrong current password is refused and the text fields stay in place for the retry.
        closeInfo("Текущий пароль неверен")
        // Only the current password is retyped; the new one is expected to still hold "newsecret".
        type("Текущий пароль", "secret1")
        compose.onNodeWithText("Сменить").performClick()
        closeInfo("Пароль изменён")
        runBlocking {
            // The old password must fail and the new one succeed, so the change is proven on the
            // server.
            assertFalse(RetrofitClient.api.login(LoginRequest(login, "secret1")).isSuccessful)
            assertTrue(RetrofitClient.api.login(LoginRequest(login, "newsecret")).isSuccessful)
        }

        compose.onNodeWithText("Удалить аккаунт").performScrollTo().performClick()
        // The first exact "Удалить" node is taken as the confirm button in the account deletion
        // dialog.
        compose.onAllNodesWithText("Удалить")[0].performClick()
        compose.waitUntil(10_000) { deleted }
        // After deletion even the new password no longer logs in.
        assertFalse(runBlocking { RetrofitClient.api.login(LoginRequest(login, "newsecret")).isSuccessful })
    }
}
