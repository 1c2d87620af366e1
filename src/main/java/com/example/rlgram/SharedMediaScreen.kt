/*
 * Shows a conversation's shared images and videos as a three-column grid. SharedMediaScreen
 * fetches the conversation's media rows and decrypts each row's text off the main thread through
 * parseMediaCell, keeping only image and video payloads as cells. Each cell is drawn by
 * SharedMediaThumb, which loads its own bitmap or video file through MediaCache with the screen's
 * single MediaCryptoContext. Tapping a loaded thumb sets one of two viewer state values held by
 * the screen, and that value overlays a full-screen viewer until it is dismissed.
 */
package com.example.rlgram

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.rlgram.chat.ChatPayload
import com.example.rlgram.chat.FullScreenImageViewer
import com.example.rlgram.chat.FullScreenVideoViewer
import com.example.rlgram.chat.MediaCache
import com.example.rlgram.chat.MediaCryptoContext
import com.example.rlgram.chat.ParsedBubble
import com.example.rlgram.network.ConversationMediaItemDto
import com.example.rlgram.network.CryptoManager
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.userVisibleHttpError
import com.example.rlgram.ui.theme.RLGramTheme
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun SharedMediaScreen(
    authToken: String,
    conversationId: Int,
    peerUserId: Int = 0,
    isGroup: Boolean = false,
    onBackClick: () -> Unit
) {
    val accent = MaterialTheme.colorScheme.primary
    val backdrop = RLGramTheme.extra.scaffold
    // The DM peer is passed only for a non-group chat with a positive id, so the default
    // peerUserId of 0 yields null. The context is rebuilt whenever any of the three keys changes.
    val mediaCrypto = remember(conversationId, peerUserId, isGroup) {
        MediaCryptoContext(
            dmPeerUserId = if (!isGroup && peerUserId > 0) peerUserId else null,
            conversationId = conversationId,
            isGroup = isGroup
        )
    }

    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var cells by remember { mutableStateOf<List<SharedMediaCell>>(emptyList()) }
    var viewerBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var viewerVideoPath by remember { mutableStateOf<File?>(null) }

    // Reruns whenever the token or conversation changes, and resets the loading and error state
    // first so a previous result does not linger.
    LaunchedEffect(authToken, conversationId) {
        loading = true
        loadError = null
        try {
            val response = RetrofitClient.api.getConversationMedia(
                token = authToken,
                conversationId = conversationId,
            )
            if (!response.isSuccessful) {
                // A non-2xx response shows an error and clears the grid rather than keeping old
                // cells.
                loadError = userVisibleHttpError(response.code(), "Не удалось загрузить медиа")
                cells = emptyList()
            } else {
                // A missing body or media list counts as zero rows, which ends in the empty
                // message rather than an error.
                val rows = response.body()?.media.orEmpty()
                // Decryption runs on the Default dispatcher. mapNotNull drops rows that cannot be
                // decrypted and payloads that are neither image nor video.
                cells = withContext(Dispatchers.Default) {
                    rows.mapNotNull { item ->
                        parseMediaCell(authToken, item, mediaCrypto)
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception from the request or from parsing is reported as a connection error.
            loadError = "Нет соединения"
            cells = emptyList()
        }
        // Reached on every path through the try, so the spinner is always cleared once the effect
        // completes.
        loading = false
    }

    Column(modifier = Modifier.fillMaxSize().background(backdrop)) {
        RowTopBar("Медиа", onBackClick)

        // The branch order matters. Loading wins over everything, and the empty message appears
        // only after a load that succeeded but produced no cells.
        when {
            loading -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = accent)
                }
            }
            loadError != null -> {
                Text(
                    text = loadError ?: "",
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(16.dp)
                )
            }
            cells.isEmpty() -> {
                Text(
                    text = "Нет изображений",
                    color = RLGramTheme.extra.muted,
                    modifier = Modifier.padding(16.dp),
                    fontSize = 14.sp
                )
            }
            else -> {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(2.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // Keying by message id ties each thumb's remembered state to its message. Grid
                    // keys must be unique, so two rows with the same id cannot both be shown.
                    items(cells, key = { it.messageId }) { cell ->
                        SharedMediaThumb(
                            authToken = authToken,
                            fileId = cell.fileId,
                            mediaCrypto = mediaCrypto,
                            onOpen = { bmp -> viewerBitmap = bmp },
                            video = cell.kind == "video",
                            onOpenVideo = { file -> viewerVideoPath = file },
                        )
                    }
                }
            }
        }
    }

    // Drawn after the column so they sit above the grid. Each viewer clears only its own state on
    // dismiss.
    viewerBitmap?.let { bmp ->
        FullScreenImageViewer(bitmap = bmp, onDismiss = { viewerBitmap = null })
    }
    viewerVideoPath?.let { file ->
        FullScreenVideoViewer(videoFile = file, onDismiss = { viewerVideoPath = null })
    }
}

@Composable
private fun SharedMediaThumb(
    authToken: String,
    fileId: String,
    mediaCrypto: MediaCryptoContext,
    onOpen: (Bitmap) -> Unit,
    video: Boolean = false,
    onOpenVideo: (File) -> Unit = {},
) {
    // State is keyed on fileId, so a thumb reused for another file starts empty instead of showing
    // the old image.
    var bitmap by remember(fileId) { mutableStateOf<Bitmap?>(null) }
    var localFile by remember(fileId) { mutableStateOf<File?>(null) }
    var videoFile by remember(fileId) { mutableStateOf<File?>(null) }
    val context = LocalContext.current

    LaunchedEffect(fileId, authToken) {
        withContext(Dispatchers.IO) {
            // A video cell shows its first frame and opens the video itself.
            if (video) {
                // A failed video load becomes null. Then both bitmap and videoFile stay null, the
                // spinner remains, and the cell stays unclickable.
                val file = runCatching { MediaCache.loadVideoFile(context, authToken, fileId, ".mp4", mediaCrypto) }.getOrNull()
                bitmap = file?.let { MediaCache.videoThumb(it) }
                videoFile = file
                return@withContext
            }
            // A null result leaves the cell in its loading state with clicks disabled.
            val loaded = MediaCache.loadImage(context, authToken, fileId, mediaCrypto)
            bitmap = loaded
            if (loaded != null) {
                // Keep a JPEG copy in the cache dir so the thumbnail can be shown from a file
                val cacheFile = File(context.cacheDir, "shared_media_$fileId.jpg")
                // The write happens only when the file lands directly in cacheDir. For example, a
                // fileId of "a/b" resolves to a parent of shared_media_a, so no file is written
                // and the bitmap is shown instead.
                if (isInsideDir(context.cacheDir, cacheFile)) {
                    // A failed write is swallowed and the file is not used, so the in-memory bitmap
                    // still shows.
                    runCatching {
                        // JPEG at quality 85 trades size for fidelity. The whole bitmap is
                        // written, not a scaled thumbnail.
                        cacheFile.outputStream().use { out ->
                            loaded.compress(Bitmap.CompressFormat.JPEG, 85, out)
                        }
                    }.onSuccess { localFile = cacheFile }
                }
            }
        }
    }

    // A video cell opens the video file even though it also holds a first-frame bitmap, because
    // videoFile is checked before bitmap.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .fillMaxWidth()
            .background(Color(0xFF2A2A2E))
            .clickable(enabled = bitmap != null || videoFile != null) {
                // Clicks are enabled only after the image or video has loaded, so the viewer
                // always receives it.
                videoFile?.let { onOpenVideo(it) } ?: bitmap?.let { onOpen(it) }
            },
        contentAlignment = Alignment.Center
    ) {
        // The cached file is preferred over the in-memory bitmap once it exists. Coil accepts
        // either a File or a Bitmap as data.
        val imageModel = localFile ?: bitmap
        if (imageModel != null) {
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(imageModel)
                    .crossfade(true)
                    .build(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        } else if (videoFile != null) {
            // A video whose first frame could not be extracted still gets a tappable play glyph.
            Text("▶", color = Color.White, fontSize = 28.sp)
        } else {
            CircularProgressIndicator(
                modifier = Modifier.padding(12.dp),
                strokeWidth = 2.dp,
                color = MaterialTheme.colorScheme.primary
            )
        }
    }
}

/**
 * Canonical paths resolve ".." and symlinks before comparing. The result is true only when the
 * file's direct parent is the base, so files in nested subfolders fail. Any exception during
 * resolution yields false.
 */
private fun isInsideDir(baseDir: File, file: File): Boolean {
    return runCatching {
        val base = baseDir.canonicalFile
        val target = file.canonicalFile
        target.parentFile == base
    }.getOrDefault(false)
}

/**
 * Returns null when both decryption attempts throw or return null, or when the decrypted payload
 * is neither an image nor a video.
 */
private suspend fun parseMediaCell(
    authToken: String,
    item: ConversationMediaItemDto,
    mediaCrypto: MediaCryptoContext
): SharedMediaCell? {
    // Chat-context decryption first, plain decryption as a fallback
    val plain = runCatching {
        CryptoManager.decryptForChat(
            authToken = authToken,
            raw = item.text,
            peerUserId = mediaCrypto.dmPeerUserId,
            conversationId = mediaCrypto.conversationId,
            isGroup = mediaCrypto.isGroup
        )
    }.getOrNull()
        ?: runCatching { CryptoManager.decrypt(item.text) }.getOrNull()
        ?: return null

    // The row id becomes the cell's message id and grid key, and the file id comes from the
    // decrypted payload.
    return when (val parsed = ChatPayload.parseDecrypted(plain)) {
        is ParsedBubble.Image -> SharedMediaCell(item.id, "image", parsed.fileId)
        is ParsedBubble.Video -> SharedMediaCell(item.id, "video", parsed.fileId)
        else -> null
    }
}
