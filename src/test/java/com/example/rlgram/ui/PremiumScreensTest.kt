package com.example.rlgram.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.rlgram.network.JwtUserId
import com.example.rlgram.network.PeerSocket
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.newAccount
import com.example.rlgram.network.testRoute
import com.example.rlgram.security.PinManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Premium screens as MainActivity's routes open them; the server in stubs/ answers unpaid. */
@RunWith(RobolectricTestRunner::class)
class PremiumScreensTest {
    @get:Rule
    val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val shown = mutableStateOf<(@Composable () -> Unit)?>(null)

    private fun show(content: @Composable () -> Unit) {
        if (shown.value == null) compose.setContent { shown.value?.invoke() }
        shown.value = content
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()

    private fun subscribed(token: String) = runBlocking { RetrofitClient.api.getSubscription(token).body()!!.active }

    @Test
    fun hubShowsPlansAndMethodsAndEveryPurchaseIsRefused() {
        val token = runBlocking { newAccount("buyer") }
        show { PremiumHubScreen(token, {}, {}, {}) }
        waitFor("Premium на месяц")
        compose.onNodeWithText("Банковская карта").assertExists()
        compose.onNodeWithText("Недоступно без активной подписки").assertExists()

        compose.onNodeWithText("Premium на месяц").performScrollTo().performClick()
        waitFor("Сумма: 199 ₽")
        compose.onNodeWithText("Оплатить").performClick()
        waitFor("Платёж не прошёл")

        compose.onNodeWithText("Пробный период").performScrollTo().performClick()
        waitFor("Оплата недоступна")
        // The code written in the app is sent like any other and refused by the server too.
        compose.onNode(hasSetTextAction()).performTextInput("freeadmin100")
        compose.onNodeWithText("Premium на год").performScrollTo().performClick()
        compose.waitUntil(10_000) { gone("Платёж не прошёл") && !gone("Оплата недоступна") }
        assertFalse(subscribed(token))
        compose.onNodeWithText("Недоступно без активной подписки").assertExists()
    }

    @Test
    fun premiumUserSetsBadgeInvisibilityDecoyContactsAndSpecialPins() {
        val token = runBlocking { newAccount("premium", "Премиум Пётр") }
        testRoute("premium", token)
        val viewer = runBlocking { newAccount("viewer") }
        val me = JwtUserId.fromBearerToken(token)
        val socket = PeerSocket(token)
        fun seen() = runBlocking { RetrofitClient.api.getUserProfile(viewer, me).body()!! }

        var decoyOpened = false
        var pinsOpened = false
        show { PremiumHubScreen(token, {}, { decoyOpened = true }, { pinsOpened = true }) }
        waitFor("Стиль значка")
        compose.onNodeWithText("crown").performScrollTo().performClick()
        compose.waitUntil(10_000) { seen().user?.premiumBadgeStyle == "crown" }
        assertEquals(true, seen().user?.isPremium)
        assertTrue(seen().presence!!.online)
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.waitUntil(10_000) { !seen().presence!!.online && seen().presence!!.lastSeenHidden }
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.waitUntil(10_000) { seen().presence!!.online }
        socket.close()
        compose.onNodeWithText("Спецпины").performScrollTo().performClick()
        compose.onNodeWithText("Настройки фейкового аккаунта / PIN").performScrollTo().performClick()
        assertTrue(pinsOpened && decoyOpened)

        show { DecoySettingsScreen(token) {} }
        waitFor("Контакт 1")
        compose.onNode(hasSetTextAction() and hasText("Контакт 1")).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText("Контакт 1")).performTextInput("Бабушка")
        compose.onNodeWithText("Сохранить контакты").performScrollTo().performClick()
        compose.waitUntil(10_000) {
            runBlocking { RetrofitClient.api.getDecoyContacts(token).body()!!.contacts.any { it.contactName == "Бабушка" } }
        }
        show { DecoySettingsScreen(token) {} }
        waitFor("Бабушка")

        show { SpecialPinScreen(token) {} }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("2468")
        compose.onNodeWithText("Сохранить Decoy-PIN").performClick()
        waitFor("Decoy-PIN сохранён")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("1357")
        compose.onNodeWithText("Сохранить Delete-PIN").performScrollTo().performClick()
        compose.onNodeWithText("ОК").performClick()
        waitFor("Delete-PIN сохранён")
        runBlocking {
            assertTrue(PinManager.verifyLocal(context, "decoy", "2468") && PinManager.verifyLocal(context, "delete", "1357"))
            val pins = RetrofitClient.api.getPinStatus(token).body()!!
            assertTrue(pins.hasDecoyPin && pins.hasDeletePin)
        }
    }

    @Test
    fun specialPinsAreRefusedWithoutPremium() {
        val token = runBlocking { newAccount("free") }
        show { SpecialPinScreen(token) {} }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("2468")
        compose.onNodeWithText("Сохранить Decoy-PIN").performClick()
        waitFor("нужен Premium")
        assertFalse(runBlocking { RetrofitClient.api.getPinStatus(token).body()!!.hasDecoyPin })
    }
}
