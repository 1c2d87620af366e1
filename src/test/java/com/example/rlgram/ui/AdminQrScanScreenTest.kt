/*
 * Drives AdminQrScanScreen with StandInCamera, whose picture the test sets to a generated QR
 * bitmap. It checks the approval on the server through a test route that reports which user
 * approved a session. admin() makes the account an administrator, grants the camera permission and
 * registers a back camera with Robolectric. The first test scans a code that is not a login code
 * and then a login code. The second passes the session directly, as a deep link would.
 */
package com.example.rlgram.ui

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.camera.core.StandInCamera
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.rlgram.network.JwtUserId
import com.example.rlgram.network.NetworkConfig
import com.example.rlgram.network.newAccount
import com.example.rlgram.network.testRoute
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** Admin-panel login by QR: a code in front of the camera, or a session from the deep link. */
@RunWith(RobolectricTestRunner::class)
class AdminQrScanScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun clearScene() { StandInCamera.picture = null }

    /** An administrator on the server (its test-only route), with the camera permission and a back camera. */
    private fun admin(): String {
        val token = runBlocking { newAccount("admin") }
        // Posts to the server's admin test route with this account's user id.
        testRoute("admin", token)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        // Registers a back-facing camera with id "0" in Robolectric's CameraManager for the screen
        // to open.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", back)
        return token
    }

    private fun approvedBy(session: String) =
        JSONObject(URL(NetworkConfig.apiBaseUrl() + "test/qr/admin:$session").readText()).opt("approvedBy")

    private fun qr(text: String): Bitmap {
        // ZXing encodes the text into a 200 × 200 matrix, and each true cell becomes a black
        // pixel.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        return Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply {
            // matrix[x, y] takes column then row, the same order as setPixel's x and y.
            for (x in 0 until 200) for (y in 0 until 200) setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aScannedAdminLoginCodeIsApprovedAndOtherCodesAreRefused() {
        val token = admin()
        var approved = false
        compose.setContent { AdminQrScanScreen(token, null, onBackClick = {}, onApproved = { approved = true }) }

        // A plain web URL must be refused with the not-a-login message.
        StandInCamera.picture = qr("https://example.org/not-a-login")
        waitFor("Это не QR-код входа в админ-панель")

        // The session parameter is what the server records, here "scan-77", which is checked
        // below.
        StandInCamera.picture = qr("rlgram://admin-login?session=scan-77")
        waitFor("Подтвердить вход в админ-панель?")
        compose.onNodeWithText("Подтвердить вход").performClick()
        compose.waitUntil(10_000) { approved }
        // approvedBy must be the admin's user id as read from the token.
        assertEquals(JwtUserId.fromBearerToken(token), approvedBy("scan-77"))
    }

    @Test
    fun aSessionFromTheDeepLinkIsApproved() {
        val token = admin()
        // The session is passed as the second argument, so the confirm prompt appears without any
        // scan.
        compose.setContent { AdminQrScanScreen(token, "link-42", onBackClick = {}) }
        compose.onNodeWithText("Подтвердить вход").performClick()
        // No onApproved callback is given here, so the test polls the server instead.
        compose.waitUntil(10_000) { approvedBy("link-42") == JwtUserId.fromBearerToken(token) }
    }
}
