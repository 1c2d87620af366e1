/*
 * Shows ChatScreen and SharedMediaScreen inside a bare ComponentActivity and talks to the server
 * RetrofitClient points at. Before each test, two accounts are created with uploaded keys, a DM
 * between them is ensured, and the sender's socket is connected. After each test, the socket is
 * closed and StandInCamera.recordedVideo is cleared. Each test sends as the sender and waits until
 * the server's message list reaches an expected count. It then decrypts every message as the
 * receiver to check its parsed kind, and swaps the shown composable to the receiver's chat to open
 * the media. Picker results, camera, microphone permission and media playback are driven through
 * Robolectric shadows.
 */
package com.example.rlgram

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.camera.core.StandInCamera
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import com.example.rlgram.chat.ChatPayload
import com.example.rlgram.chat.ParsedBubble
import com.example.rlgram.network.CryptoManager
import com.example.rlgram.network.EnsureDmRequest
import com.example.rlgram.network.JwtUserId
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.SocketManager
import com.example.rlgram.network.newAccount
import com.example.rlgram.security.E2eeManager
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Media in a chat: sent from the pickers and recorders by one user, opened by the other. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatMediaTest {
    /**
     * A plain ComponentActivity is launched, so only what show() sets is on screen. The results of
     * activities it starts can be fed back through its shadow.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val activity get() = compose.activity
    /**
     * Holds the composable currently on screen. Later screens replace it here instead of calling
     * setContent again, which the compose rule allows only once per test.
     */
    private val shown = mutableStateOf<(@Composable () -> Unit)?>(null)
    private lateinit var me: String
    private lateinit var bob: String
    /**
     * The DM's conversation id, set in chat() before any test body runs.
     */
    private var cid = 0

    @Before
    fun chat() {
        E2eeManager.init(activity)
        me = runBlocking { newAccount("sender").also { E2eeManager.ensureKeysUploaded(it) } }
        bob = runBlocking { newAccount("receiver").also { E2eeManager.ensureKeysUploaded(it) } }
        // The tokens must exist before this call, since the conversation is ensured with the
        // receiver's numeric id.
        cid = runBlocking { RetrofitClient.api.ensureDmConversation(me, EnsureDmRequest(id(bob))).body()!!.conversationId }
        // Only the sender's socket is connected. The receiver reads through REST in kinds() and by
        // reopening the chat with its own token.
        SocketManager.connect(me)
    }

    @After
    fun close() {
        SocketManager.disconnect()
        // Cleared so a file set by videoNoteIsRecordedSentAndPlayed does not carry into later
        // tests.
        StandInCamera.recordedVideo = null
    }

    private fun id(token: String) = JwtUserId.fromBearerToken(token)

    /**
     * Shows the chat as the token's owner, with peer as the other side. The fixed cid means both
     * directions show the same DM. The remaining callbacks and flags are passed as empty lambdas,
     * null or false.
     */
    private fun openChat(token: String, peer: String) = show {
        ChatScreen(token, cid, "dm", id(token), id(peer), "Собеседник", {}, null, {}, null, {}, {}, false, false)
    }

    private fun show(content: @Composable () -> Unit) {
        // The first call installs a host that reads shown. Later calls only replace the content,
        // so switching user recomposes the host.
        if (shown.value == null) compose.setContent { shown.value?.invoke() }
        shown.value = content
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Polls the server's list, read as the sender, until it holds exactly count messages. It is
     * used both to wait for an upload and, after a refusal, to check that nothing extra arrived.
     */
    private fun sent(count: Int) = compose.waitUntil(15_000) {
        runBlocking { RetrofitClient.api.getConversationMessages(me, cid).body()!!.messages.size == count }
    }

    /** What each message of the chat carries, decrypted as the receiver does. */
    private fun kinds() = runBlocking {
        RetrofitClient.api.getConversationMessages(bob, cid).body()!!.messages.map {
            // Decrypts each message with the receiver's token and the sender's id. ParsedBubble
            // then gives the bubble kind, in the server's order.
            ChatPayload.parseDecrypted(CryptoManager.decryptForChat(bob, it.text, id(me), cid, false))
        }
    }

    /** Gives the picker the app launched a result: [file], shared through the app's FileProvider. */
    private fun pick(file: File) {
        // The click on a picker button must already have started an activity for result. Otherwise
        // this is null and the test fails here.
        val launched = shadowOf(activity).nextStartedActivityForResult
        // Uses the same authority that is asserted later for the opened file, so the screen can
        // read the URI through the content resolver.
        val uri = FileProvider.getUriForFile(activity, "com.example.rlgram.fileprovider", file)
        shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun cacheFile(name: String, bytes: ByteArray) = File(activity.cacheDir, name).apply { writeBytes(bytes) }

    /** A 3 GiB file, sparse on disk. */
    private fun hugeFile(name: String) = File(activity.cacheDir, name).apply { java.io.RandomAccessFile(this, "rw").use { it.setLength(3L shl 30) } }

    /**
     * Waits for the viewer's close control, clicks it, then waits until none is left. This keeps
     * the next step from acting on a viewer that is still closing.
     */
    private fun closeViewer() {
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Закрыть").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Закрыть").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Закрыть").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun photoVideoAndFileAreSentDecryptedAndOpened() {
        // A solid red 2400×1200 image encoded as lossless PNG. Its bytes are what the photo picker
        // hands back.
        val photo = Bitmap.createBitmap(2400, 1200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val png = java.io.ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        openChat(me, bob)
        compose.onNodeWithText("🖼").performClick()
        pick(cacheFile("photo.png", png))
        sent(1)
        compose.onNodeWithText("🖼").performClick()
        // 4096 bytes whose values wrap through 0..255 via toByte, so they are not a real video.
        // kinds() still expects a Video here, so the kind must come from the file's name or type
        // rather than its content.
        pick(cacheFile("clip.mp4", ByteArray(4096) { it.toByte() }))
        sent(2)
        compose.onNodeWithText("📎").performClick()
        pick(cacheFile("notes.txt", "заметки".toByteArray()))
        sent(3)
        compose.onNodeWithText("📎").performClick()
        // Each 3 GiB file must be refused with a message before sending. The sent(3) below checks
        // that the server still holds only the three earlier messages.
        pick(hugeFile("huge.bin"))
        waitFor("Файл слишком большой")
        compose.onNodeWithText("🖼").performClick()
        pick(hugeFile("huge.mp4"))
        waitFor("Видео слишком большое")
        sent(3)

        // Destructuring takes the first three entries in server order: the photo, the clip and the
        // notes.
        val (image, video, file) = kinds()
        assertTrue(image is ParsedBubble.Image && video is ParsedBubble.Video)
        assertEquals("notes.txt", (file as ParsedBubble.Attachment).name)

        // The receiver's bubbles load and decrypt the media and open them.
        openChat(bob, me)
        waitFor("📎 notes.txt")
        // An empty substring matches any text, so negating it means "no text at all". This matches
        // a clickable node with neither text nor a content description, which among the receiver's
        // bubbles is the image.
        val imageBubble = hasClickAction() and !hasText("", substring = true) and !hasContentDescription("", substring = true)
        compose.waitUntil(10_000) { compose.onAllNodes(imageBubble).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(imageBubble).onFirst().performClick()
        closeViewer()
        // ▶ marks the video bubble, and clicking it opens the same kind of viewer that closeViewer
        // closes.
        waitFor("▶")
        compose.onNodeWithText("▶", substring = true).performClick()
        closeViewer()

        // Drains the activities started so far, so the next one seen is the one opened by tapping
        // the file.
        while (shadowOf(activity).nextStartedActivity != null) continue
        compose.onNodeWithText("📎 notes.txt").performClick()
        // peek leaves the intent queued for nextStartedActivity to take.
        compose.waitUntil(10_000) { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The file is offered through a chooser that wraps a view intent. Its data must be a URI
        // from the app's FileProvider whose content equals the original bytes.
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("com.example.rlgram.fileprovider", view.data!!.authority)
        assertEquals("заметки", activity.contentResolver.openInputStream(view.data!!)!!.readBytes().decodeToString())

        // The shared-media screen for the same DM must also show the image node and the ▶ video
        // entry, and it opens the viewer too.
        show { SharedMediaScreen(bob, cid, id(me), false) {} }
        compose.waitUntil(10_000) { compose.onAllNodes(imageBubble).fetchSemanticsNodes().isNotEmpty() }
        waitFor("▶")
        compose.onNodeWithText("▶").performClick()
        closeViewer()
    }

    @Test
    fun voiceMessageIsRecordedSentAndPlayedToTheEnd() {
        // The microphone permission is granted up front, so holding the button starts recording
        // without a prompt.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Every MediaPlayer source reports 1,500 ms. Playback started at ▶ therefore ends within
        // the 2 s the looper is advanced below, and the button turns back to ▶.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(1_500, 0) }
        openChat(me, bob)
        val mic = compose.onNodeWithContentDescription("Голос")
        // Pressing, holding for 1 s of event time and moving 1 px gives a long press that keeps
        // the pointer down. Recording lasts until up().
        mic.performTouchInput { down(center); advanceEventTime(1_000); moveBy(androidx.compose.ui.geometry.Offset(0f, 1f)) }
        waitFor("Запись")
        waitFor("0:01") // the bar's time moves on while recording
        // Exactly one voice_ file must be in the cache while recording, or single() fails. It is
        // overwritten with 2048 bytes so the upload is not empty.
        activity.cacheDir.listFiles { f -> f.name.startsWith("voice_") }!!.single().writeBytes(ByteArray(2048) { 7 })
        mic.performTouchInput { up() }
        sent(1)
        assertTrue(kinds().single() is ParsedBubble.Voice)

        openChat(bob, me)
        waitFor("▶")
        compose.onNodeWithText("▶", substring = true).performClick()
        waitFor("⏸")
        // idleFor runs the main looper's scheduled work 2 s ahead, past the 1.5 s duration, so
        // playback completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor("▶")
    }

    @Test
    fun videoNoteIsRecordedSentAndPlayed() {
        // A front-facing camera with id "1" is registered on the shadow CameraManager.
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(activity.getSystemService(CameraManager::class.java)).addCamera("1", front)
        // Set to an 8192-byte file before the chat opens. close() resets it after the test.
        StandInCamera.recordedVideo = cacheFile("note.mp4", ByteArray(8192) { 3 })
        openChat(me, bob)
        compose.onNodeWithContentDescription("Голос").performClick()
        compose.onNodeWithContentDescription("Кружок").performTouchInput {
            down(center); advanceEventTime(1_000); moveBy(androidx.compose.ui.geometry.Offset(0f, 1f)); up()
        }
        // No permission is granted yet, so the first hold ends at a request for camera and audio.
        waitFor("Разрешите камеру")
        // Granted on first use, the recorder shows the preview and records without being reopened.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), grantPendingPermissions(activity))
        // assertIsEnabled throws while ● is disabled or absent, and runCatching turns that into a
        // false poll result.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("●").assertIsEnabled() }.isSuccess }
        // The first ● starts recording, and a timer text matching 0:0 shows time is running. The
        // second ● stops it.
        compose.onNodeWithText("●").performClick()
        waitFor("0:0")
        compose.onNodeWithText("●").performClick()
        compose.waitForIdle() // the recording's finalize event runs on the main looper
        sent(1)
        // Only one message may reach the server, and it must decrypt to a VideoNote.
        assertTrue(kinds().single() is ParsedBubble.VideoNote)

        // A clip cancelled while recording is not sent.
        compose.onNodeWithContentDescription("Кружок").performTouchInput {
            down(center); advanceEventTime(1_000); moveBy(androidx.compose.ui.geometry.Offset(0f, 1f)); up()
        }
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("●").assertIsEnabled() }.isSuccess }
        compose.onNodeWithText("●").performClick()
        waitFor("0:0")
        // Below the fold of the test's small screen, so the button's action is run directly.
        compose.onNodeWithText("Отмена").performSemanticsAction(SemanticsActions.OnClick)
        repeat(20) { compose.waitForIdle(); Thread.sleep(100) } // time for a send, which also takes turns on the main thread
        // Still exactly one message after the pause, which shows the cancelled clip never reached
        // the server.
        sent(1)

        openChat(bob, me)
        waitFor("Кружок")
        // Of the nodes with Кружок text, the clickable one is the receiver's bubble, and the first
        // one found is opened.
        compose.onAllNodes(hasClickAction() and hasText("Кружок", substring = true)).onFirst().performClick()
        closeViewer()
    }
}
