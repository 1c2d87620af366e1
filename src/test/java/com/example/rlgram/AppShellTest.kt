package com.example.rlgram

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.isToggleable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.rlgram.data.AppPreferences
import com.example.rlgram.data.SessionPreferences
import com.example.rlgram.data.ThemeMode
import com.example.rlgram.network.CreateGroupRequest
import com.example.rlgram.network.SessionTokenHolder
import com.example.rlgram.network.SocketManager
import com.example.rlgram.network.PeerSocket
import com.example.rlgram.network.sendText
import org.json.JSONObject
import org.robolectric.shadows.ShadowToast
import com.example.rlgram.security.E2eeManager
import com.example.rlgram.security.PinManager
import com.example.rlgram.network.testRoute
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.rlgram.network.JwtUserId
import com.example.rlgram.network.LoginRequest
import com.example.rlgram.network.RegisterRequest
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.testCall
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The app as it starts: MainActivity, its routes and the session, against the server in stubs/. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    private var controller: ActivityController<MainActivity>? = null

    /** A fresh device: the test WorkManager, nothing saved, no session in memory. */
    @Before
    fun fresh() = runBlocking {
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        LocalAccountData.clearDeletedData(context)
        SessionPreferences.setStealthMode(context, false)
        SessionTokenHolder.clear()
        SessionTokenHolder.onTokensUpdated = null
        SocketManager.disconnect()
    }

    @After
    fun close() {
        scenario?.close()
        controller?.pause()?.stop()?.destroy()
    }

    private fun start() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Starts the activity as the system does for [intent], so later intents reach onNewIntent. */
    private fun startWith(intent: Intent) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** A restart: the activity is made anew and the app's start routine runs again. */
    private fun restart() = scenario!!.recreate()

    private fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** A session that an earlier start saved for [login]; returns its Bearer token. */
    private fun savedSession(login: String, bearer: String? = null, refresh: String? = null): String = runBlocking {
        val tokens = RetrofitClient.api.login(LoginRequest(login, "secret1")).body()!!
        val token = bearer ?: ("Bearer " + tokens.token)
        SessionPreferences.savePersistedSession(context, token, login, JwtUserId.fromBearerToken("Bearer " + tokens.token), refresh ?: tokens.refreshToken)
        "Bearer " + tokens.token
    }

    /** Logs [login] in as another device would; returns its Bearer token. */
    private fun bearer(login: String) = runBlocking { "Bearer " + RetrofitClient.api.login(LoginRequest(login, "secret1")).body()!!.token }

    /** The peer's device key is this device's, as in the other two-user tests. */
    private fun peerWithKey(login: String) = bearer(login).also { runBlocking { E2eeManager.ensureKeysUploaded(it) } }

    private fun online(viewer: String, id: Int) = runBlocking { RetrofitClient.api.getUserProfile(viewer, id).body()!!.presence!!.online }

    private fun poll() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("dialog_poll").get()

    /** The stealth switch: the last switch of the Profile tab's settings, after the swipe settings. */
    private fun stealthSwitch() = compose.onAllNodes(isToggleable() and hasAnySibling(hasText("Режим инкогнито"))).onLast()

    private fun profileTab() = compose.onAllNodesWithContentDescription("Личный кабинет").onLast().performClick()

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits for [text]; the main looper's clock moves on meanwhile, so the app's delays pass. */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        shows(text)
    }

    private fun tap(text: String) = compose.onAllNodesWithText(text, substring = true).onLast().run {
        runCatching { performScrollTo() } // only where the node is in a scrolling list
        performClick()
    }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun newLogin() = "u" + System.nanoTime() % 100_000_000

    /** Registers [login] on the server, as another device would have; returns it with its user id. */
    private fun account(login: String = newLogin()): Pair<String, Int> = runBlocking {
        RetrofitClient.api.register(RegisterRequest(login, "Ник $login", "secret1"))
        login to JwtUserId.fromBearerToken("Bearer " + RetrofitClient.api.login(LoginRequest(login, "secret1")).body()!!.token)
    }

    private fun logIn(login: String, password: String = "secret1") {
        waitFor("Авторизуйтесь в свой аккаунт")
        field("Логин").performTextInput(login)
        field("Пароль").performTextInput(password)
        tap("Вход")
    }

    @Test
    fun registerThenLogInReachesTheDialogListAndSendsKeyAndPushToken() {
        val (taken, _) = account()
        val login = newLogin()
        start()
        waitFor("Регистрация")
        tap("Регистрация")
        waitFor("Зарегистрируйтесь")
        field("Ник (как вас видят другие)").performTextInput("Новый")
        field("Логин (для входа)").performTextInput(taken)
        field("Пароль").performTextInput("12345")
        tap("Зарегистрироваться")
        // The field rule's text shows under the form, beside the same rule in the heading.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Логин и пароль — от 6 до 10 символов").fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(hasSetTextAction())[2].performTextClearance()
        compose.onAllNodes(hasSetTextAction())[2].performTextInput("secret1")
        tap("Зарегистрироваться")
        waitFor("Логин занят")
        field(taken).performTextClearance()
        field("Логин (для входа)").performTextInput(login)
        tap("Зарегистрироваться")
        waitFor("Аккаунт успешно создан")
        logIn(login)
        waitFor("Чаты")

        val token = bearer(login)
        val id = JwtUserId.fromBearerToken(token)
        compose.waitUntil(10_000) { runBlocking { RetrofitClient.api.getMyPublicKey(token).body()?.key } != null }
        compose.waitUntil(10_000) { testCall("fcm/$id", post = false).getJSONArray("tokens").length() == 1 }
    }

    @Test
    fun wrongPasswordShowsTheErrorAndStaysOnLogin() {
        val (login, _) = account()
        start()
        waitFor("Вход")
        tap("Вход")
        logIn(login, "wrong11")
        waitFor("Неверный логин или пароль")
        assertTrue(shows("Авторизуйтесь в свой аккаунт"))
    }

    @Test
    fun aRestartRestoresTheSavedSessionIntoTheDialogList() {
        val (login, id) = account()
        val viewer = bearer(account().first)
        start()
        waitFor("Вход")
        tap("Вход")
        logIn(login)
        waitFor("Чаты")
        compose.waitUntil(10_000) { runBlocking { SessionPreferences.loadPersistedSession(context) } != null }
        SocketManager.disconnect()
        restart()
        waitFor("Чаты")
        compose.waitUntil(10_000) { online(viewer, id) }
        assertEquals(WorkInfo.State.ENQUEUED, poll().single().state)
    }

    @Test
    fun themeAndStealthChosenOnTheProfileTabSurviveARestart() {
        val (login, _) = account()
        savedSession(login)
        start()
        waitFor("Чаты")
        profileTab()
        waitFor("Режим инкогнито")
        tap("Тёмная")
        stealthSwitch().performScrollTo().performClick()
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); poll().single().state == WorkInfo.State.CANCELLED }
        assertNull(runBlocking { SessionPreferences.loadPersistedSession(context) })

        // Stealth keeps the session only in memory: after a restart the app asks for a login again.
        restart()
        waitFor("Регистрация")
        tap("Вход")
        logIn(login)
        waitFor("Чаты")
        profileTab()
        waitFor("Режим инкогнито")
        stealthSwitch().assertIsOn()
        assertEquals(ThemeMode.DARK, runBlocking { AppPreferences.getThemeMode(context) })
        assertNull(runBlocking { SessionPreferences.loadPersistedSession(context) })
    }

    @Test
    fun anExpiredTokenIsRefreshedAndARefusedRefreshLogsOut() {
        val (login, id) = account()
        val viewer = bearer(account().first)
        val expired = "Bearer " + testCall("expired-token/$id").getString("token")
        savedSession(login, bearer = expired)
        start()
        waitFor("Чаты")
        // The refreshed token reaches the socket (the user is online again) and the saved session.
        compose.waitUntil(15_000) { online(viewer, id) }
        val saved = runBlocking { SessionPreferences.loadPersistedSession(context) }!!.bearerToken
        assertTrue("$saved / $expired / ${SessionTokenHolder.accessTokenRaw}", saved != expired && saved == "Bearer " + SessionTokenHolder.accessTokenRaw)
        scenario!!.close()

        SocketManager.disconnect()
        SessionTokenHolder.clear()
        savedSession(login, bearer = expired, refresh = "refused")
        start()
        waitFor("Авторизуйтесь в свой аккаунт")
        assertNull(runBlocking { SessionPreferences.loadPersistedSession(context) })
    }

    @Test
    fun logoutReturnsToWelcomeAndClearsTheSession() {
        val (login, _) = account()
        savedSession(login)
        start()
        waitFor("Чаты")
        assertEquals(WorkInfo.State.ENQUEUED, poll().single().state)
        profileTab()
        waitFor("Выйти")
        tap("Выйти")
        waitFor("Регистрация")
        assertNull(SessionTokenHolder.accessTokenRaw)
        assertNull(runBlocking { SessionPreferences.loadPersistedSession(context) })
        assertEquals(WorkInfo.State.CANCELLED, poll().single().state)
        restart()
        waitFor("Регистрация")
    }

    @Test
    fun screensOpenFromTheirPlacesAndBackReturnsAsTheShellSays() {
        val (login, id) = account()
        val (peerLogin, _) = account()
        val me = savedSession(login)
        val peer = peerWithKey(peerLogin)
        start()
        waitFor("Чаты")
        compose.waitUntil(10_000) { runBlocking { RetrofitClient.api.getMyPublicKey(me).body()?.key } != null }
        runBlocking {
            RetrofitClient.api.createGroup(me, CreateGroupRequest("Клуб"))
            sendText(peer, id, "привет")
        }
        waitFor("Ник $peerLogin")
        tap("Ник $peerLogin")
        waitFor("Сообщение")
        tap("Ник $peerLogin")
        waitFor("Написать")
        back()
        waitFor("Сообщение")
        back()
        waitFor("Чаты")

        tap("Группы")
        tap("Клуб")
        waitFor("Сообщение")
        tap("Клуб")
        waitFor("Группа")
        back()
        waitFor("Сообщение")
        back()
        waitFor("Чаты")

        profileTab()
        for ((row, screen) in listOf("Premium" to "Пробный период", "PIN-код" to "Настройки PIN", "Вход на сайт по QR" to "Вход в веб-версию", "Вход в админ-панель по QR" to "Вход в админ-панель")) {
            waitFor(row)
            tap(row)
            waitFor(screen)
            back()
            waitFor("Режим инкогнито")
        }
        // On the Profile tab back goes to the dialogs first.
        back()
        waitFor("Чаты")
    }

    @Test
    fun deepLinksOpenTheProfileAndTheQrLoginScreens() {
        val (login, _) = account()
        val (peerLogin, peerId) = account()
        savedSession(login)
        startWith(Intent(Intent.ACTION_VIEW, Uri.parse("rlgram://profile/$peerId")).setClass(context, MainActivity::class.java))
        waitFor("Написать")
        waitFor("Ник $peerLogin")
        controller!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("rlgram://web-login?session=w1")))
        waitFor("Подтвердить вход в веб-версию?")
        controller!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("rlgram://admin-login?session=a1")))
        waitFor("Подтвердить вход в админ-панель?")
    }

    @Test
    fun aQrLoginLinkOpenedWhileSignedOutIsConfirmedAfterTheLogin() {
        val (login, id) = account()
        startWith(Intent(Intent.ACTION_VIEW, Uri.parse("rlgram://web-login?session=s$id")).setClass(context, MainActivity::class.java))
        waitFor("Вход")
        tap("Вход")
        logIn(login)
        waitFor("Подтвердить вход в веб-версию?")
        compose.onNode(hasText("Подтвердить вход")).performClick()
        compose.waitUntil(10_000) { testCall("qr/web:s$id", post = false).optInt("approvedBy") == id }
    }

    @Test
    fun aPeerProfileOpensTheDmAndASecretChat() {
        val (login, _) = account()
        val (peerLogin, peerId) = account()
        savedSession(login)
        val profile = Intent(Intent.ACTION_VIEW, Uri.parse("rlgram://profile/$peerId")).setClass(context, MainActivity::class.java)
        startWith(profile)
        waitFor("Ник $peerLogin")
        tap("Написать")
        waitFor("Сообщение")
        assertTrue(!shows("🔒"))
        controller!!.newIntent(profile)
        waitFor("Секретный чат")
        tap("Секретный чат")
        // The secret chat's header carries the lock.
        waitFor("🔒")
        assertTrue(shows("Сообщение"))
    }

    @Test
    fun anOutdatedBuildIsBlockedWithTheDownloadLink() {
        val (login, _) = account()
        testCall("min-version/31?url=https://download.example/rlgram.apk")
        try {
            start()
            waitFor("Установите актуальную версию приложения")
            tap("Скачать APK")
            assertEquals("https://download.example/rlgram.apk", shadowOf(context as Application).nextStartedActivity.dataString)
            tap("Вход")
            logIn(login)
            waitFor("Установите актуальную версию приложения")
            assertNull(SessionTokenHolder.accessTokenRaw)
        } finally {
            testCall("min-version/0")
        }
    }

    @Test
    fun newMessagesAreNotifiedAndTheTapOpensTheChat() {
        val (login, id) = account()
        val (peerLogin, _) = account()
        val me = savedSession(login)
        val peer = peerWithKey(peerLogin)
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val notifications = shadowOf(manager)
        startWith(Intent(context, MainActivity::class.java))
        waitFor("Чаты")
        compose.waitUntil(10_000) { runBlocking { RetrofitClient.api.getMyPublicKey(me).body()?.key } != null }

        runBlocking { sendText(peer, id, "первое") }
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); notifications.allNotifications.isNotEmpty() }
        val first = notifications.allNotifications.single()
        assertEquals("Ник $peerLogin", first.extras.getString("android.title"))
        assertEquals("первое", first.extras.getCharSequence("android.text").toString())
        controller!!.newIntent(shadowOf(first.contentIntent).savedIntent)
        waitFor("Сообщение")
        waitFor("первое")

        // In the background the poll job notices what came since the list last counted its unread.
        controller!!.pause().stop().destroy()
        controller = null
        manager.cancelAll()
        runBlocking {
            sendText(peer, id, "второе")
            sendText(peer, id, "третье")
        }
        val job = poll().single().id
        WorkManagerTestInitHelper.getTestDriver(context)!!.run { setAllConstraintsMet(job); setPeriodDelayMet(job) }
        compose.waitUntil(15_000) { notifications.allNotifications.isNotEmpty() }
        assertEquals("третье", notifications.allNotifications.single().extras.getCharSequence("android.text").toString())
    }

    private fun unlock(pin: String) {
        waitFor("Разблокировать")
        compose.onNode(hasSetTextAction()).performTextInput(pin)
        tap("Разблокировать")
    }

    /** The process going to the background or coming back, as ProcessLifecycleOwner reports it. */
    private fun process(vararg events: Lifecycle.Event) =
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).run { events.forEach { handleLifecycleEvent(it) } }

    @Test
    fun thePinLockComesBackAfterTheBackgroundDelayAndWhenIdle() {
        val (login, _) = account()
        val me = savedSession(login)
        runBlocking {
            PinManager.setPinRemote(me, "app", "4321")
        }
        process(Lifecycle.Event.ON_CREATE, Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME)
        start()
        unlock("4321")
        waitFor("Чаты")

        // Sent to the background ("При сворачивании" is on by default): the PIN is asked again on return.
        process(Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        process(Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME)
        unlock("4321")
        waitFor("Чаты")

        // Left idle past the inactivity time (a short one here); the watcher looks every 15 s of
        // the composition's clock, which moves on a look at a time until one finds the app idle.
        runBlocking { PinManager.setAutoLockTimeoutMs(context, 1_000L) }
        Thread.sleep(1_500)
        compose.waitUntil(15_000) {
            compose.mainClock.advanceTimeBy(15_000)
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            shows("Разблокировать")
        }
        back()
        assertTrue(shows("Разблокировать"))
    }

    @Test
    fun theDecoyPinOpensDecoyModeAndTheDeletePinWipesTheDevice() {
        val (login, _) = account()
        val me = savedSession(login)
        testRoute("premium", me)
        runBlocking {
            PinManager.setPinRemote(me, "app", "4321")
            PinManager.setPinRemote(me, "decoy", "1111")
            PinManager.setPinRemote(me, "delete", "2222")
        }
        start()
        unlock("1111")
        waitFor("Мама")
        tap("Мама")
        waitFor("Как дела?")
        assertTrue(compose.onAllNodesWithContentDescription("Аудиозвонок").fetchSemanticsNodes().isEmpty())
        back()
        profileTab()
        waitFor("PIN-код")
        assertTrue(!shows("Premium") && !shows("по QR"))
        scenario!!.close()

        // The delete PIN wipes the session, the caches and the PINs, and the app starts over.
        File(context.filesDir, "message_cache").mkdirs()
        start()
        unlock("2222")
        waitFor("Регистрация")
        // The wipe runs in the background: the session goes first, the caches and the PINs after it.
        compose.waitUntil(10_000) {
            runBlocking { SessionPreferences.loadPersistedSession(context) == null && !PinManager.isEnabled(context) } &&
                !File(context.filesDir, "message_cache").exists()
        }
    }

    /** Waits while both the device's clock and the composition's move on (the call screen's offer delay). */
    private fun waitOnClocks(condition: () -> Boolean) = compose.waitUntil(15_000) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        compose.mainClock.advanceTimeByFrame()
        condition()
    }

    private fun described(description: String) = compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()

    private fun press(description: String) = compose.onAllNodesWithContentDescription(description).onLast().performClick()

    /** Answers the permission request the app made, as the user would, granting it. */
    private fun grantRequested() = grantPendingPermissions(controller!!.get())

    /** A DM with [peerId] open in the app of [login], reached from the peer's profile. */
    private fun openDm(login: String, peerId: Int) {
        savedSession(login)
        startWith(Intent(Intent.ACTION_VIEW, Uri.parse("rlgram://profile/$peerId")).setClass(context, MainActivity::class.java))
        waitFor("Написать")
        // The notification prompt of the first start is answered first, as on a device.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), grantRequested())
        tap("Написать")
        waitFor("Сообщение")
    }

    @Test
    fun outgoingCallsAskForPermissionsRingConnectAndEnd() {
        val (login, _) = account()
        val (peerLogin, peerId) = account()
        val peer = PeerSocket(bearer(peerLogin), "call_incoming", "call_signal", "call_ended")
        try {
            openDm(login, peerId)
            press("Аудиозвонок")
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), grantRequested())
            val audio = peer.await("call_incoming") { !it.getBoolean("video") }
            val callId = audio.getString("callId")
            waitFor("Вызов…")
            peer.emit("call_accept", JSONObject().put("callId", callId))
            waitOnClocks { peer.received.any { it.first == "call_signal" } }
            assertEquals("offer", peer.await("call_signal").getString("type"))
            peer.emit("call_signal", JSONObject().put("callId", callId).put("type", "answer").put("sdp", "v=0\r\n"))
            waitOnClocks { shows("Связь установлена") }
            press("Выключить микрофон")
            assertTrue(described("Включить микрофон"))
            press("Разговорный динамик")
            assertTrue(described("Громкая связь"))
            peer.emit("call_end", JSONObject().put("callId", callId))
            waitOnClocks { !described("Завершить") }

            // A video call asks for the camera too; the callee's refusal closes the caller's screen.
            press("Видеозвонок")
            assertEquals(listOf(Manifest.permission.CAMERA), grantRequested())
            val video = peer.await("call_incoming") { it.getBoolean("video") }
            waitOnClocks { described("Завершить") }
            peer.emit("call_reject", JSONObject().put("callId", video.getString("callId")))
            waitOnClocks { !described("Завершить") }
        } finally {
            peer.close()
        }
    }

    @Test
    fun incomingCallsAreNotifiedInTheBackgroundAcceptedAndEndedByTheCallee() {
        val (login, id) = account()
        val (peerLogin, _) = account()
        val peer = PeerSocket(bearer(peerLogin), "call_ringing", "call_accepted", "call_signal", "call_ended")
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)!!)
        try {
            savedSession(login)
            process(Lifecycle.Event.ON_CREATE, Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME)
            startWith(Intent(context, MainActivity::class.java))
            waitFor("Чаты")
            compose.waitUntil(10_000) { online(bearer(peerLogin), id) }

            process(Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP)
            peer.emit("call_invite", JSONObject().put("calleeId", id).put("video", false))
            val callId = peer.await("call_ringing").getString("callId")
            compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); notifications.allNotifications.isNotEmpty() }
            assertTrue(notifications.allNotifications.single().extras.getString("android.title")!!.startsWith("Звонок: "))
            process(Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME)

            waitOnClocks { described("Принять") }
            press("Принять")
            peer.await("call_accepted")
            // The caller's offer comes once this call screen is up, as the caller's delay allows.
            waitOnClocks { described("Завершить") }
            peer.emit("call_signal", JSONObject().put("callId", callId).put("type", "offer").put("sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"))
            waitOnClocks { peer.received.any { it.first == "call_signal" } }
            assertEquals("answer", peer.await("call_signal").getString("type"))
            waitOnClocks { shows("Связь установлена") }
            press("Завершить")
            peer.await("call_ended")
            waitOnClocks { !described("Завершить") }
        } finally {
            peer.close()
        }
    }

    @Test
    fun callsToAnOfflineOrBusyUserAreRefusedAndTheCalleeMayReject() {
        val (login, id) = account()
        val (offlineLogin, offlineId) = account()
        val (busyLogin, busyId) = account()
        val (callerLogin, _) = account()
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val busy = PeerSocket(bearer(busyLogin), "call_incoming")
        val caller = PeerSocket(bearer(callerLogin), "call_ringing", "call_ended")
        try {
            openDm(login, offlineId)
            press("Аудиозвонок")
            waitOnClocks { ShadowToast.getTextOfLatestToast() == "Собеседник не в сети" }

            caller.emit("call_invite", JSONObject().put("calleeId", busyId).put("video", false))
            caller.await("call_ringing")
            controller!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("rlgram://profile/$busyId")))
            waitFor("Написать")
            tap("Написать")
            waitFor("Сообщение")
            press("Аудиозвонок")
            waitOnClocks { ShadowToast.getTextOfLatestToast() == "Собеседник занят" }

            // Rejected by this user, an incoming call ends at the caller.
            caller.emit("call_end", JSONObject().put("callId", caller.await("call_ringing").getString("callId")))
            caller.emit("call_invite", JSONObject().put("calleeId", id).put("video", false))
            waitOnClocks { described("Отклонить") }
            press("Отклонить")
            assertEquals("rejected", caller.await("call_ended").getString("reason"))
            waitOnClocks { !described("Отклонить") }
        } finally {
            busy.close()
            caller.close()
        }
    }
}
