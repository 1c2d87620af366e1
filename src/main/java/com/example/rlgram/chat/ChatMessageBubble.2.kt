package com.example.rlgram.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.rlgram.network.MessageDto
import com.example.rlgram.ui.theme.RLGramExtraColors
import kotlinx.coroutines.delay

@Composable
fun ChatMessageBubble(
    message: MessageDto,
    parsed: ParsedBubble,
    isMine: Boolean,
    sendFailed: Boolean,
    extra: RLGramExtraColors,
    onOpenProfile: ((String) -> Unit)?,
    onRetrySend: (() -> Unit)?,
    onDeleteFailed: (() -> Unit)?,
    onReply: ((MessageDto) -> Unit)?,
    onForward: ((MessageDto) -> Unit)?,
) {
    val context = LocalContext.current
    val scheme = MaterialTheme.colorScheme
    val typo = MaterialTheme.typography
    // All dialog state is keyed on message.id, so a bubble reused for another message starts with
    // every dialog closed.
    var showMenu by remember(message.id) { mutableStateOf(false) }
    var showEditMessageDialog by remember(message.id) { mutableStateOf(false) }
    var showDeleteConfirm by remember(message.id) { mutableStateOf(false) }
    var editMessageText by remember(message.id) { mutableStateOf("") }

    Column {
        Box(
            modifier = if (parsed is ParsedBubble.Profile) {
                Modifier.clickable { onOpenProfile?.invoke(parsed.userId) }
            } else {
                Modifier
            },
        ) {
            // Seen markers and the edit and server-update callbacks are off here. Tapping the text
            // opens this bubble's action menu through onMetaClick.
            BubbleContent(
                parsed = parsed,
                extra = extra,
                scheme = scheme,
                typo = typo,
                r = message,
                onOpenProfile = onOpenProfile,
                showSeenMarkers = false,
                viewerUserId = null,
                onMessageEdited = null,
                onMessageUpdatedFromServer = null,
                onActionError = null,
                onMetaClick = { showMenu = true },
                bubbleFillColor = null,
                showCreatorCrown = false,
            )
        }
        // Failed sends offer a retry and a local delete
        if (sendFailed) {
            Row {
                TextButton(onClick = { onRetrySend?.invoke() }) {
                    Text("\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c", color = extra.online, fontSize = 12.sp)
                }
                TextButton(onClick = { onDeleteFailed?.invoke() }) {
                    Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c", color = scheme.error, fontSize = 12.sp)
                }
            }
        }
    }

    if (showMenu) {
        AlertDialog(
            onDismissRequest = { showMenu = false },
            confirmButton = {
                TextButton(onClick = { showMenu = false }) { Text("Закрыть") }
            },
            text = {
                Column {
                    // Copy, reply and forward are offered only for text bubbles, and the copy uses
                    // the parsed text rather than raw message data.
                    if (parsed is ParsedBubble.Text) {
                        TextButton(onClick = {
                            showMenu = false
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("message", parsed.value))
                        }) { Text("Копировать") }
                        TextButton(onClick = {
                            showMenu = false
                            onReply?.invoke(message)
                        }) { Text("Ответить") }
                        TextButton(onClick = {
                            showMenu = false
                            onForward?.invoke(message)
                        }) { Text("Переслать") }
                    }
                    // Editing is limited to the sender's own text messages, and the field is
                    // seeded with the current text.
                    if (isMine && parsed is ParsedBubble.Text) {
                        TextButton(onClick = {
                            showMenu = false
                            editMessageText = parsed.value
                            showEditMessageDialog = true
                        }) { Text("Изменить") }
                    }
                    // Any own message can be deleted, whatever its kind. The menu only opens the
                    // confirmation step.
                    if (isMine) {
                        TextButton(onClick = {
                            showMenu = false
                            showDeleteConfirm = true
                        }) { Text("Удалить") }
                    }
                }
            },
        )
    }

    if (showEditMessageDialog) {
        AlertDialog(
            onDismissRequest = { showEditMessageDialog = false },
            confirmButton = {
                TextButton(onClick = { showEditMessageDialog = false }) { Text("Закрыть") }
            },
            text = {
                OutlinedTextField(
                    value = editMessageText,
                    onValueChange = { editMessageText = it },
                )
            },
        )
    }
}

@Composable
private fun BubbleContent(
    parsed: ParsedBubble,
    extra: RLGramExtraColors?,
    scheme: ColorScheme,
    typo: Typography,
    r: MessageDto?,
    onOpenProfile: ((String) -> Unit)?,
    showSeenMarkers: Boolean,
    viewerUserId: String?,
    onMessageEdited: (() -> Unit)?,
    onMessageUpdatedFromServer: ((MessageDto) -> Unit)?,
    onActionError: ((String) -> Unit)?,
    onMetaClick: (() -> Unit)?,
    bubbleFillColor: Color?,
    showCreatorCrown: Boolean,
) {
    when (parsed) {
        is ParsedBubble.Sticker -> {
            // The sticker's pixel size depends on density, e.g. 168 dp at density 2.0 is 336 px.
            // The sized URL is rebuilt only when the URL or that pixel size changes.
            val approxStickerPx = with(LocalDensity.current) { 168.dp.roundToPx() }
            val stickerUrl = remember(parsed.url, approxStickerPx) {
                ChatStickerImageUrls.gifBubbleStickerImageUrl(parsed.url, maxDisplayPx = approxStickerPx)
            }
            // The reload counter starts again at 0 whenever the sticker URL changes.
            var stickerReloadTick by remember(parsed.url) { mutableStateOf(0) }
            Box(
                modifier = Modifier
                    .size(168.dp)
                    .combinedClickable(
                        onClick = { if (r != null && onOpenProfile != null) onOpenProfile(r.userId) },
                        onLongClick = {},
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Keyed on both URLs, so a new sticker or a new size gets a fresh attempt at the
                // network image.
                var imageStickerFailed by remember(parsed.url, stickerUrl) { mutableStateOf(false) }
                val bubbleStickerGifFile = remember(parsed.url, stickerReloadTick) {
                    ChatStickerGifCache.existingFile(parsed.url)
                }
                // A locally cached GIF file takes priority over loading the image from the
                // network.
                if (bubbleStickerGifFile != null) {
                    val stickerGifUri = remember(bubbleStickerGifFile, stickerReloadTick) {
                        Uri.fromFile(bubbleStickerGifFile)
                    }
                    ChatAnimatedGifStickerFillView(
                        uri = stickerGifUri,
                        animate = showAnimatedChatMedia,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else if (!imageStickerFailed && stickerUrl.isNotBlank()) {
                    AsyncImage(
                        model = ImageRequest.Builder(LocalContext.current)
                            .data(stickerUrl)
                            .placeholderMemoryCacheKey(parsed.url)
                            .memoryCacheKey(parsed.url)
                            .diskCacheKey(parsed.url)
                            .crossfade(false)
                            .build(),
                        contentDescription = parsed.label,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                        onError = {
                            if (ChatStickerGifUrls.looksLikeMediaAnimation(parsed.url) &&
                                ChatStickerGifUrls.canResolveSharedGifStickerUrl(parsed.url)
                            ) {
                                // The cached GIF is dropped and the tick is bumped so the lookup
                                // keyed on stickerReloadTick runs again. The image-failed flag is
                                // not keyed on the tick, so AsyncImage stays hidden for this URL
                                // and only a freshly cached GIF file can be shown.
                                ChatStickerGifCache.invalidateForStickerUrl(parsed.url)
                                imageStickerFailed = true
                                stickerReloadTick++
                            } else {
                                // Non-animated or unresolvable stickers just stop showing the
                                // image, leaving the empty 168 dp box.
                                imageStickerFailed = true
                            }
                        },
                    )
                }
            }
        }
        is ParsedBubble.Profile -> {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(scheme.surfaceVariant),
                    contentAlignment = Alignment.Center,
                ) {
                    // Without an avatar, the first character of userId is shown uppercased, or "?"
                    // when userId is empty.
                    if (parsed.avatarUrl.isNullOrBlank()) {
                        Text(
                            text = parsed.userId.firstOrNull()?.uppercase() ?: "?",
                            style = typo.labelLarge,
                            color = scheme.primary,
                        )
                    } else {
                        UserAvatarImage(
                            avatarUrl = parsed.avatarUrl,
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                }
                Text(
                    text = parsed.userId,
                    style = typo.bodyLarge,
                    color = scheme.onPrimaryContainer,
                )
            }
        }
        is ParsedBubble.Text -> {
            // A null message falls through to the plain-text branch.
            when (r?.messageKind) {
                MessageDto.MESSAGE_KIND_EVENT -> {
                    Text(
                        text = parsed.value,
                        style = androidx.compose.ui.text.TextStyle(
                            color = scheme.onSurfaceVariant,
                            fontSize = 13.sp,
                            fontStyle = FontStyle.Italic,
                            lineHeightStyle = RlgramLineHeightStyle,
                            platformStyle = RlgramPlatformTextStyle,
                        ),
                    )
                }
                MessageDto.MESSAGE_KIND_OPEN_ASSISTANT -> {
                    ChatAssistantSystemMessageRow(scheme = scheme, typo = typo) {
                        ChatParsedBubbleContent(
                            parsed = parsed,
                            extra = extra,
                            scheme = scheme,
                            typo = typo,
                            chatTimelineShortStamp = null,
                        )
                    }
                }
                MessageDto.MESSAGE_KIND_SYSTEM_NOTICE ->
                    if (r?.systemNoticeCode == SYSTEM_NOTICE_CODE_ASSISTANT_SETUP_HINT) {
                        ChatAssistantSystemMessageRow(scheme = scheme, typo = typo) {
                            ChatParsedBubbleContent(
                                parsed = parsed,
                                extra = extra,
                                scheme = scheme,
                                typo = typo,
                                chatTimelineShortStamp = null,
                            )
                        }
                    } else {
                        var showCopiedToast by remember(r?.id) { mutableStateOf(false) }
                        val msgTextStyle = typo.bodyLarge.copy(
                            color = scheme.onSurface,
                            fontSize = 16.sp,
                            lineHeight = 22.sp,
                            letterSpacing = 0.05.sp,
                        )
                        // The effect restarts each time the flag changes and clears it 1200 ms
                        // after it turns on.
                        LaunchedEffect(showCopiedToast) {
                            if (showCopiedToast) {
                                delay(1200)
                                showCopiedToast = false
                            }
                        }
                        Box {
                            Text(
                                text = parsed.value.ifBlank { " " },
                                style = msgTextStyle,
                                modifier = Modifier.combinedClickable(
                                    onClick = { onMetaClick?.invoke() },
                                    onLongClick = {
                                        val local = r
                                        if (local != null && onOpenProfile != null) {
                                            onOpenProfile(local.userId)
                                        }
                                    },
                                ),
                            )
                            if (showCopiedToast) {
                                Surface(
                                    modifier = Modifier
                                        .align(Alignment.Center)
                                        .padding(2.dp),
                                    shape = RoundedCornerShape(8.dp),
                                    color = scheme.surfaceVariant,
                                ) {
                                    Text(
                                        text = "Сообщение скопировано",
                                        style = typo.bodySmall,
                                        color = scheme.onSurface,
                                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                    )
                                }
                            }
                        }
                    }
                else -> {
                    var showCopiedToast by remember(r?.id) { mutableStateOf(false) }
                    val msgTextStyle = typo.bodyLarge.copy(
                        color = scheme.onSurface,
                        fontSize = 16.sp,
                        lineHeight = 22.sp,
                        letterSpacing = 0.05.sp,
                    )
                    // The effect restarts each time the flag changes and clears it 1200 ms after
                    // it turns on.
                    LaunchedEffect(showCopiedToast) {
                        if (showCopiedToast) {
                            delay(1200)
                            showCopiedToast = false
                        }
                    }
                    Box {
                        Text(
                            text = parsed.value.ifBlank { " " },
                            style = msgTextStyle,
                            modifier = Modifier.combinedClickable(
                                onClick = { onMetaClick?.invoke() },
                                onLongClick = {
                                    val local = r
                                    if (local != null && onOpenProfile != null) {
                                        onOpenProfile(local.userId)
                                    }
                                },
                            ),
                        )
                        if (showCopiedToast) {
                            Surface(
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .padding(2.dp),
                                shape = RoundedCornerShape(8.dp),
                                color = scheme.surfaceVariant,
                            ) {
                                Text(
                                    text = "Сообщение скопировано",
                                    style = typo.bodySmall,
                                    color = scheme.onSurface,
                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Folds per-recipient payloads into one status, the highest of read > delivered > sent. Values are
 * trimmed and lowercased, so " READ " counts as read. Unknown or null entries still give "sent"
 * when the list is non-empty, and only an empty list gives null. For example, [{status:
 * delivered}, null, {status: read}] gives "read", and [null, {status: pending}] gives "sent".
 */
private fun aggregateSeenStatus(
    payloads: List<Map<String, Any?>?>,
): String? {
    var hasRead = false
    var hasDelivered = false
    var hasSent = false
    payloads.forEach { payload ->
        when (payload?.get("status")?.toString()?.trim()?.lowercase()) {
            "read" -> hasRead = true
            "delivered" -> hasDelivered = true
            "sent" -> hasSent = true
            else -> Unit
        }
    }
    return when {
        hasRead -> "read"
        hasDelivered -> "delivered"
        hasSent -> "sent"
        payloads.isNotEmpty() -> "sent"
        else -> null
    }
}
