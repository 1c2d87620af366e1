/*
 * Shows a camera scanner that reads QR login codes and, once the user confirms, approves the
 * session a code names through a server call. WebQrScanScreen only fills a QrLoginKind with the
 * web login texts, parser and approve call. QrLoginScanScreen does the work. It asks for camera
 * permission, binds a preview and a barcode analyzer through bindCamera, and passes each decoded
 * value through scanImage into onSessionDetected. A shared AtomicBoolean and the pending session
 * state let one session at a time reach the confirmation dialog. approveSession sends the request
 * and clears the pending session; the scanner is re-armed only when the request fails or the
 * dialog is dismissed.
 */
package com.example.rlgram.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Size
import android.view.ViewGroup
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.rlgram.RowTopBar
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.SimpleMessageResponse
import com.example.rlgram.network.WebQrApproveRequest
import com.example.rlgram.network.parseApiError
import retrofit2.Response
import com.example.rlgram.parseWebLoginSession
import com.example.rlgram.ui.theme.RLGramTheme
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

/**
 * Passes the web login texts, parseWebLoginSession and an approve call that wraps the session id
 * in a WebQrApproveRequest. onApproved falls back to onBackClick, so a success leaves the screen
 * unless the caller supplies something else.
 */
@Composable
fun WebQrScanScreen(
    authToken: String,
    initialSessionId: String? = null,
    onBackClick: () -> Unit,
    onApproved: () -> Unit = onBackClick,
) = QrLoginScanScreen(
    authToken, initialSessionId, onBackClick, onApproved,
    QrLoginKind(
        "Вход в веб-версию", "Наведите камеру на QR-код на странице входа RLGram Web", "Подтвердить вход в веб-версию?",
        "Вход в веб-версию подтверждён", "Это не QR-код входа в веб-версию", ::parseWebLoginSession,
    ) { token, session -> RetrofitClient.api.approveWebQrSession(token, WebQrApproveRequest(session)) },
)

/** What tells one QR login apart: its texts, how a scanned code names the session, and how it is approved. */
internal class QrLoginKind(
    val title: String,
    val hint: String,
    val question: String,
    val approvedText: String,
    val notALoginCode: String,
    val parseSession: (String) -> String?,
    val approve: suspend (authToken: String, sessionId: String) -> Response<SimpleMessageResponse>,
)

/** Scans a QR login code with the back camera and approves the session it names after a confirmation. */
@Composable
internal fun QrLoginScanScreen(
    authToken: String,
    initialSessionId: String?,
    onBackClick: () -> Unit,
    onApproved: () -> Unit,
    kind: QrLoginKind,
) {
    val extra = RLGramTheme.extra
    val colors = MaterialTheme.colorScheme
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    var status by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var hasCamera by remember { mutableStateOf(false) }
    // A non-null pendingSessionId opens the confirmation dialog and makes scanImage drop incoming
    // frames.
    var pendingSessionId by remember { mutableStateOf<String?>(null) }
    // handled is a plain AtomicBoolean rather than Compose state, so analyzer callbacks can read
    // and set it without recomposing. It turns true on the first detected session and is cleared
    // only by dismiss, cancel or a failed approval, so after a success later codes are ignored.
    val handled = remember { AtomicBoolean(false) }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        hasCamera = granted
        // A denial leaves hasCamera false, so the placeholder text stays and this status explains
        // why.
        if (!granted) status = "Нужен доступ к камере"
    }

    // Runs once when the screen enters composition. If permission is already granted the camera
    // shows at once; otherwise the system prompt answers through permissionLauncher.
    LaunchedEffect(Unit) {
        val granted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) hasCamera = true else permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    // A session id passed in goes through the same gate as a scanned one and opens the dialog
    // without scanning. A null or blank id does nothing.
    LaunchedEffect(initialSessionId) {
        initialSessionId?.takeIf { it.isNotBlank() }?.let { sessionId ->
            onSessionDetected(handled, { pendingSessionId = it }, sessionId)
        }
    }

    if (pendingSessionId != null) {
        // Dismissing or cancelling clears the pending id and re-arms handled, so the next frame
        // with a valid code can open the dialog again.
        AlertDialog(
            onDismissRequest = {
                pendingSessionId = null
                handled.set(false)
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingSessionId?.let { sessionId ->
                            approveSession(
                                scope = scope,
                                isLoading = { isLoading },
                                setLoading = { isLoading = it },
                                authToken = authToken,
                                onApproved = onApproved,
                                handled = handled,
                                setStatus = { status = it },
                                setPendingSession = { pendingSessionId = it },
                                sessionId = sessionId,
                                kind = kind,
                            )
                        }
                    },
                    enabled = !isLoading,
                ) {
                    Text("Подтвердить вход")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        pendingSessionId = null
                        handled.set(false)
                    },
                ) {
                    Text("Отмена")
                }
            },
            title = { Text(kind.title) },
            text = {
                Text(
                    kind.question,
                    color = RLGramTheme.extra.muted,
                )
            },
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(extra.scaffold),
    ) {
        RowTopBar(title = kind.title, onBackClick = onBackClick)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = kind.hint,
                color = extra.muted,
                fontSize = 14.sp,
                modifier = Modifier.padding(bottom = 12.dp),
            )

            if (hasCamera) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    // The factory creates the PreviewView once. update then waits for the process
                    // camera provider and binds on the main thread. Because bindCamera unbinds
                    // everything first, a repeated update replaces the earlier use cases rather
                    // than adding to them.
                    AndroidView(
                        factory = { ctx ->
                            PreviewView(ctx).apply {
                                layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                )
                                implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        update = { previewView ->
                            val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
                            cameraProviderFuture.addListener({
                                bindCamera(
                                    cameraProviderFuture = cameraProviderFuture,
                                    context = context,
                                    lifecycleOwner = lifecycleOwner,
                                    previewView = previewView,
                                    setPendingSession = { pendingSessionId = it },
                                    isPending = { pendingSessionId != null },
                                    handled = handled,
                                    setStatus = { status = it },
                                    kind = kind,
                                )
                            }, ContextCompat.getMainExecutor(context))
                        },
                    )
                    // The spinner sits over the preview while approveSession is running.
                    if (isLoading) {
                        CircularProgressIndicator(color = colors.primary)
                    }
                }
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Разрешите доступ к камере", color = extra.muted)
                }
            }

            status?.let { message ->
                Text(
                    text = message,
                    color = colors.primary,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
        }
    }

    // Leaving the screen unbinds every use case from the shared provider. get() waits for the
    // provider, and runCatching keeps a failure there from escaping disposal.
    DisposableEffect(Unit) {
        onDispose {
            runCatching {
                ProcessCameraProvider.getInstance(context).get().unbindAll()
            }
        }
    }
}

/**
 * Builds a preview on the given view and an ImageAnalysis that hands frames to scanImage on the
 * main executor, then binds both to the back camera for lifecycleOwner. It is called from the
 * future's listener, so get() returns a completed result instead of blocking.
 */
private fun bindCamera(
    cameraProviderFuture: com.google.common.util.concurrent.ListenableFuture<ProcessCameraProvider>,
    context: Context,
    lifecycleOwner: LifecycleOwner,
    previewView: PreviewView,
    setPendingSession: (String?) -> Unit,
    isPending: () -> Boolean,
    handled: AtomicBoolean,
    setStatus: (String?) -> Unit,
    kind: QrLoginKind,
) {
    val provider = cameraProviderFuture.get()
    val preview = Preview.Builder().build().also {
        it.setSurfaceProvider(previewView.surfaceProvider)
    }
    val scanner = BarcodeScanning.getClient()
    // KEEP_ONLY_LATEST drops frames that arrive while one is still being scanned. 1280x720 is only
    // a target resolution, which CameraX may adjust.
    val analysis = ImageAnalysis.Builder()
        .setTargetResolution(Size(1280, 720))
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .build()
    analysis.setAnalyzer(ContextCompat.getMainExecutor(context)) { imageProxy ->
        scanImage(
            scanner = scanner,
            imageProxy = imageProxy,
            setPendingSession = setPendingSession,
            isPending = isPending,
            handled = handled,
            setStatus = setStatus,
            kind = kind,
        )
    }
    try {
        // Clearing first keeps repeated calls from stacking use cases. A bind failure, such as a
        // device with no back camera, is caught and shown as a status instead of thrown.
        provider.unbindAll()
        provider.bindToLifecycle(
            lifecycleOwner,
            CameraSelector.DEFAULT_BACK_CAMERA,
            preview,
            analysis,
        )
    } catch (_: Exception) {
        setStatus("Не удалось запустить камеру")
    }
}

/**
 * Decodes one frame with ML Kit and passes each session id found to onSessionDetected. The
 * ImageProxy must be closed on every path, or CameraX stops delivering frames to the analyzer.
 */
private fun scanImage(
    scanner: com.google.mlkit.vision.barcode.BarcodeScanner,
    imageProxy: ImageProxy,
    setPendingSession: (String?) -> Unit,
    isPending: () -> Boolean,
    handled: AtomicBoolean,
    setStatus: (String?) -> Unit,
    kind: QrLoginKind,
) {
    val mediaImage = imageProxy.image
    // While a session waits in the dialog, frames are closed at once, so nothing is decoded until
    // the dialog goes away.
    if (mediaImage == null || isPending()) {
        imageProxy.close()
        return
    }
    // Passing the frame's rotation lets the scanner read codes however the sensor is turned.
    val inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
    scanner.process(inputImage)
        .addOnSuccessListener { barcodes ->
            for (barcode in barcodes) {
                val raw = barcode.rawValue ?: continue
                // A code that names no session of this kind is refused with the screen's message.
                val sessionId = kind.parseSession(raw) ?: run { setStatus(kind.notALoginCode); null } ?: continue
                onSessionDetected(handled, setPendingSession, sessionId)
            }
        }
        .addOnCompleteListener {
            // Closing in the complete listener covers both a successful and a failed process call.
            imageProxy.close()
        }
}

/**
 * Lets one session through. The first non-blank id sets handled and becomes pending; any later id,
 * even one from the same frame, is ignored until handled is cleared. For example, with codes A and
 * B in one frame, A opens the dialog and B is dropped.
 */
private fun onSessionDetected(
    handled: AtomicBoolean,
    setPendingSession: (String?) -> Unit,
    sessionId: String,
) {
    if (sessionId.isBlank() || handled.get()) return
    handled.set(true)
    setPendingSession(sessionId)
}

/**
 * Sends the approval in scope and reports the outcome through status. The isLoading guard turns a
 * second tap during a running request into a no-op.
 */
private fun approveSession(
    scope: kotlinx.coroutines.CoroutineScope,
    isLoading: () -> Boolean,
    setLoading: (Boolean) -> Unit,
    authToken: String,
    onApproved: () -> Unit,
    handled: AtomicBoolean,
    setStatus: (String?) -> Unit,
    setPendingSession: (String?) -> Unit,
    sessionId: String,
    kind: QrLoginKind,
) {
    if (sessionId.isBlank() || isLoading()) return
    scope.launch {
        setLoading(true)
        setStatus("Подтверждение входа…")
        try {
            val response = kind.approve(authToken, sessionId)
            // On success onApproved runs before the status is set. handled stays true, so the
            // scanner offers no further session.
            if (response.isSuccessful) {
                onApproved()
                setStatus(kind.approvedText)
            } else {
                // A refused request re-arms the scanner. The message prefers the parsed API error,
                // then a non-blank HTTP message, then a generic fallback.
                handled.set(false)
                setStatus(parseApiError(response.errorBody()) ?: response.message().ifBlank { null } ?: "Ошибка")
            }
        } catch (_: Exception) {
            // Any thrown exception is reported as a lost connection and also re-arms the scanner.
            handled.set(false)
            setStatus("Нет соединения")
        }
        // Both outcomes end here: loading stops, and clearing the pending id closes the dialog.
        setLoading(false)
        setPendingSession(null)
    }
}
