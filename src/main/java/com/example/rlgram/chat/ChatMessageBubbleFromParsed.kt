/*
 * Draws one chat message and runs its action dialogs. ChatMessageBubble wraps BubbleContent: a
 * profile card becomes clickable to open that profile, and a failed send adds retry and remove
 * buttons below. Tapping the text opens an action menu, which opens the edit dialog or the delete
 * confirmation. The confirmed delete goes through ChatMessageActions.deleteMessage, and its
 * outcome either closes the dialog or shows the error inside it. aggregateSeenStatus folds several
 * recipients' delivery payloads into one status string.
 */
package com.example.rlgram.chat

import androidx.compose.foundation.ExperimentalFoundationApi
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
import androidx.compose.runtime.rememberCoroutineScope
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
import com.example.rlgram.network.SessionTokenHolder
import com.example.rlgram.ui.theme.RLGramExtraColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The callbacks are optional. When one is null, its button or click still appears but does
 * nothing.
 */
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
    // Gives access to the clipboard service for copying and is passed to the delete call.
    val context = LocalContext.current
    val scheme = MaterialTheme.colorScheme
    val typo = MaterialTheme.typography
    // Runs the delete request. The scope is cancelled when this bubble leaves composition.
    val scope = rememberCoroutineScope()
    // All dialog state is keyed on message.id, so a bubble reused for another message starts with
    // every dialog closed.
    var showMenu by remember(message.id) { mutableStateOf(false) }
    // Raised from the menu's edit action.
    var showEditMessageDialog by remember(message.id) { mutableStateOf(false) }
    var showDeleteConfirm by remember(message.id) { mutableStateOf(false) }
    // Starts empty and is set to the parsed text just before the edit dialog opens.
    var editMessageText by remember(message.id) { mutableStateOf("") }

    Column {
        // Only a profile card is wrapped in a clickable, which passes the card's userId as a
        // string. Other bubbles get an unmodified Modifier.
        Box(
            modifier = if (parsed is ParsedBubble.Profile) {
                Modifier.clickable { onOpenProfile?.invoke(parsed.userId.toString()) }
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
                message = message,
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
            // The row appears below the bubble content only while sendFailed is true.
            Row {
                TextButton(onClick = { onRetrySend?.invoke() }) {
                    // Calls onRetrySend and is tinted with extra.online.
                    Text("\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c", color = extra.online, fontSize = 12.sp)
                }
                TextButton(onClick = { onDeleteFailed?.invoke() }) {
                    // Calls onDeleteFailed, tinted with the error color. It does not call the
                    // server delete used by the menu.
                    Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c", color = scheme.error, fontSize = 12.sp)
                }
            }
        }
    }

    // The dialog's only button closes it. All actions sit in the text slot, and each one closes
    // the menu before acting.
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
                        // The clip's label is "message". Its content is parsed.value, not the raw
                        // message.
                        TextButton(onClick = {
                            showMenu = false
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("message", parsed.value))
                        }) { Text("Копировать") }
                        // Reply and forward hand the whole MessageDto to the caller.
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
                        // The text is set before the dialog flag, so the field opens already
                        // filled.
                        TextButton(onClick = {
                            showMenu = false
                            editMessageText = parsed.value
                            showEditMessageDialog = true
                        }) { Text("Изменить") }
                    }
                    // Any own message can be deleted, whatever its kind. The menu only opens the
                    // confirmation step.
                    if (isMine) {
                        // Deleting takes two steps: this only switches from the menu to the
                        // confirmation.
                        TextButton(onClick = {
                            showMenu = false
                            showDeleteConfirm = true
                        }) { Text("Удалить") }
                    }
                }
            },
        )
    }

    // The confirmed delete goes to the server as the signed-in user, like the bubble's other
    // version; a refused delete keeps the dialog open with the reason.
    if (showDeleteConfirm) {
        // Remembered inside the if block, so the error is dropped when the dialog closes and a
        // reopened dialog starts without one.
        var deleteError by remember(message.id) { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The token comes from SessionTokenHolder, not from a parameter, and no
                        // media file id is sent. deleteMessage throws an IllegalStateException
                        // carrying the server's error text, and a failure without a message falls
                        // back to the throwable's toString.
                        runCatching { ChatMessageActions.deleteMessage(context, SessionTokenHolder.authorization, message, null) }
                            .onSuccess { showDeleteConfirm = false }
                            .onFailure { deleteError = it.message ?: it.toString() }
                    }
                }) { Text("Удалить", color = scheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) { Text("Отмена") }
            },
            title = { Text("Удалить сообщение?") },
            text = { deleteError?.let { Text(it, color = scheme.error) } },
        )
    }

    // Closing this dialog only hides it. The typed text stays in editMessageText until the bubble
    // is given another message id.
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

/**
 * Picks the layout from the ParsedBubble kind. ChatMessageBubble passes false or null for the
 * seen-marker, edit, server-update, error, fill-color and crown parameters.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun BubbleContent(
    parsed: ParsedBubble,
    extra: RLGramExtraColors?,
    scheme: ColorScheme,
    typo: Typography,
    message: MessageDto?,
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
        is ParsedBubble.Profile -> {
            // A profile card is a row of a small initial box and the name, with a 10 dp gap.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 42 dp square with 4 dp corners and a surfaceVariant fill holds one letter. The
                // nickname is used first: "anna" gives "A", while a null nickname with userId 57
                // gives "5". An empty nickname gives "?", and the name beside it is then empty
                // too.
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(scheme.surfaceVariant),
                    contentAlignment = Alignment.Center,
                ) {
                    // Without an avatar, the first character of userId is shown uppercased, or "?"
                    // when userId is empty.
                    Text(
                        text = (parsed.nickname ?: parsed.userId.toString()).firstOrNull()?.uppercase() ?: "?",
                        style = typo.labelLarge,
                        color = scheme.primary,
                    )
                }
                // Shows the nickname, or the numeric userId as text when the nickname is null.
                Text(
                    text = parsed.nickname ?: parsed.userId.toString(),
                    style = typo.bodyLarge,
                    color = scheme.onPrimaryContainer,
                )
            }
        }
        is ParsedBubble.Text -> {
            when {
                else -> {
                    // Keyed on the message id, so a bubble given another message starts with the
                    // overlay hidden.
                    var showCopiedToast by remember(message?.id) { mutableStateOf(false) }
                    // Based on bodyLarge, with the color, size, line height and letter spacing
                    // overridden for message text.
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
                        // Blank text is drawn as a single space. A tap runs onMetaClick, and a
                        // long press opens the sender's profile only when both the message and
                        // onOpenProfile are present.
                        Text(
                            text = parsed.value.ifBlank { " " },
                            style = msgTextStyle,
                            modifier = Modifier.combinedClickable(
                                onClick = { onMetaClick?.invoke() },
                                onLongClick = {
                                    val local = message
                                    if (local != null && onOpenProfile != null) {
                                        // The profile is looked up by the message's sender_id, not
                                        // by anything in the parsed bubble.
                                        onOpenProfile(local.sender_id.toString())
                                    }
                                },
                            ),
                        )
                        // The overlay is centered over the text in a rounded surfaceVariant box.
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
        // This version draws only text and profile cards; media kinds render nothing here.
        else -> Unit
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
    // The flags record only whether a status occurred, not how often. One "read" among many
    // "delivered" still gives "read".
    var hasRead = false
    var hasDelivered = false
    var hasSent = false
    // The status goes through toString before matching, so a non-string value is matched by its
    // text form. A null payload or a missing key matches nothing.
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
        // Reached only when no entry had a recognized status, as with [null, {status: pending}].
        payloads.isNotEmpty() -> "sent"
        else -> null
    }
}
