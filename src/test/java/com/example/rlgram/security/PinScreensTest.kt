/*
 * Drives the PIN settings and lock screens in Compose against an account made for each test
 * instance. It then checks both the server's PIN status and PinManager's local state. show calls
 * setContent once and afterwards swaps the composable held in a state, so a second screen replaces
 * the first. pinDialog opens a row's dialog, types into its text field and confirms. The texts
 * matched are the screens' Russian labels.
 */
package com.example.rlgram.security

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.newAccount
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** PIN settings and the lock screen, as MainActivity's "pinSettings" and "pinLock" routes show them. */
@RunWith(RobolectricTestRunner::class)
class PinScreensTest {
    @get:Rule
    val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Created when the instance is built, so each test has its own account on the server.
     */
    private val token = runBlocking { newAccount("pin") }
    /**
     * The rule allows setContent only once, so later screens go through this state instead.
     */
    private val shown = mutableStateOf<(@Composable () -> Unit)?>(null)

    private fun show(content: @Composable () -> Unit) {
        // The first call installs a host that renders whatever shown holds; later calls only
        // change the value, which recomposes the host.
        if (shown.value == null) compose.setContent { shown.value?.invoke() }
        shown.value = content
    }

    /**
     * Polls the semantics tree for up to 10 s, since the screens update only after their network
     * calls finish.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun pinDialog(row: String, pin: String, confirm: String) {
        compose.onNodeWithText(row).performScrollTo().performClick()
        // onNode needs exactly one text field on screen and fails if it finds several.
        compose.onNode(hasSetTextAction()).performTextInput(pin)
        compose.onNodeWithText(confirm).performClick()
    }

    /**
     * Reads the server's view of this account's PIN, which is separate from the local hashes.
     */
    private fun status() = runBlocking { RetrofitClient.api.getPinStatus(token).body()!! }

    @Test
    fun appPinIsSetTheDelayChangedAndThePinDisabled() {
        show { PinSettingsScreen(token) {} }
        pinDialog("Установить PIN", "1234", "Сохранить")
        waitFor("PIN установлен")
        assertTrue(status().hasAppPin)
        assertTrue(runBlocking { PinManager.verifyLocal(context, "app", "1234") })

        // The "5 мин" option must store 300_000 ms, that is 5 × 60 × 1000.
        compose.onNodeWithText("5 мин").performScrollTo().performClick()
        compose.waitUntil(5_000) { runBlocking { PinManager.autoLockTimeoutMs(context) == 300_000L } }
        // The first toggleable node is taken to be the lock-on-background switch; the click must
        // turn it off.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        compose.waitUntil(5_000) { runBlocking { !PinManager.lockOnBackground(context) } }

        // A wrong PIN leaves the dialog open with an error; Отмена closes it before the second
        // try.
        pinDialog("Отключить PIN", "9999", "Отключить")
        waitFor("Неверный PIN")
        compose.onNodeWithText("Отмена").performClick()
        pinDialog("Отключить PIN", "1234", "Отключить")
        waitFor("PIN отключён")
        assertFalse(status().pinEnabled)
        assertFalse(runBlocking { PinManager.isEnabled(context) })
    }

    @Test
    fun lockScreenUnlocksWithTheRightPinOnlyAndLogsOut() {
        runBlocking {
            // The same PIN is set on the server and as the local hash, so the first unlock can be
            // checked locally.
            PinManager.setPinRemote(token, "app", "4321")
            PinManager.setLocalHash(context, "app", "4321")
        }
        var mode: String? = null
        var loggedOut = false
        show { PinLockScreen(token, { mode = it }, { loggedOut = true }) }

        compose.onNode(hasSetTextAction()).performTextInput("1111")
        compose.onNodeWithText("Разблокировать").performClick()
        waitFor("Неверный PIN")
        // A wrong PIN must not invoke the unlock callback.
        assertEquals(null, mode)

        compose.onNode(hasSetTextAction()).performTextInput("4321")
        compose.onNodeWithText("Разблокировать").performClick()
        compose.waitUntil(5_000) { mode == "app" }
        // A successful unlock also marks the session unlocked in PinManager.
        assertTrue(runBlocking { PinManager.isUnlocked(context) })

        // On a device without the local hash, the server checks the PIN.
        runBlocking { PinManager.clearPins(context) }
        // Reset so the wait below sees the second unlock and not the first.
        mode = null
        show { PinLockScreen(token, { mode = it }, { loggedOut = true }) }
        compose.onNode(hasSetTextAction()).performTextInput("4321")
        compose.onNodeWithText("Разблокировать").performClick()
        compose.waitUntil(5_000) { mode == "app" }

        compose.onNodeWithText("Выйти из аккаунта").performClick()
        // The logout callback must already have run when the click returns.
        assertTrue(loggedOut)
    }
}
