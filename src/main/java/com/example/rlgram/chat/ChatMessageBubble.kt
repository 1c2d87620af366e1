/*
 * ChatMessageBubble decrypts a message's text off the main thread and parses the result into a
 * ParsedBubble. From that it picks the body: text, image, voice, round video note, video,
 * attachment or a forwarded profile card, and wraps it with a forward header, reply quote, edited
 * marker and delivery ticks. A long press opens a menu for copy, reply, forward, edit and delete.
 * Edit and delete call ChatMessageActions on Dispatchers.IO and report back through
 * onMessageUpdated or onMessageDeleted. Media bubbles share one remembered MediaCryptoContext and
 * pass their remembered MutableState holders to loader functions run inside LaunchedEffect on IO.
 * They recompose whenever a loader writes to those holders.
 */
package com.example.rlgram.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.rlgram.RecipientMessageBubble
import com.example.rlgram.SenderMessageBubble
import com.example.rlgram.network.MessageDto
import com.example.rlgram.security.E2eeCrypto
import com.example.rlgram.ui.theme.AccentPurple
import com.example.rlgram.ui.theme.RLGramTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import android.media.MediaMetadataRetriever
import androidx.compose.foundation.shape.CircleShape
import java.io.File
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.MutableState

/*
 * Chat message bubble: resolves the message's decrypted text, reply quote,
 * sender line and delivery status, then lays out the bubble body, the
 * edited marker, the context menu and the edit / delete dialogs.
 */
@Composable
fun ChatMessageBubble(
  message: MessageDto,
  isMine: Boolean,
  authToken: String,
  canModify: Boolean,
  onMessageUpdated: (MessageDto) -> Unit,
  onMessageDeleted: (Int) -> Unit,
  isGroup: Boolean = false,
  dmPeerUserId: Int? = null,
  conversationId: Int? = null,
  groupPosition: BubbleGroupPosition = BubbleGroupPosition.SINGLE,
  pendingFailed: Boolean = false,
  onRetryPending: (() -> Unit)? = null,
  onDeletePending: (() -> Unit)? = null,
  onReply: ((MessageDto) -> Unit)? = null,
  onForward: ((MessageDto) -> Unit)? = null,
  swipeReplyEnabled: Boolean = true,
  onProfileClick: ((Int) -> Unit)? = null,
) {
  val colorScheme = MaterialTheme.colorScheme
  val extra = RLGramTheme.extra
  val context: Context = LocalContext.current
  val scope = rememberCoroutineScope()
  // The menu and the two dialogs each have their own flag. The menu handlers clear showMenu before
  // setting showEdit or showDelete, so only one dialog is open at a time.
  var showMenu by remember { mutableStateOf(false) }
  var showEdit by remember { mutableStateOf(false) }
  var showDelete by remember { mutableStateOf(false) }
  var deleteError by remember { mutableStateOf<String?>(null) }
  var editError by remember { mutableStateOf<String?>(null) }
  var editText by remember { mutableStateOf("") }
  // This is keyed on message.id and message.text, so a changed message starts again at null. Until
  // the effect below finishes, the raw-text branches of the body are shown.
  var decryptedText by remember(message.id, message.text) { mutableStateOf<String?>(null) }

  // One instance is kept for as long as the three keys stay the same. The media bubbles use it as
  // a LaunchedEffect key, so a recomposition does not restart their downloads; a new chat context
  // does.
  val ctxText = remember(dmPeerUserId, conversationId, isGroup) {
    MediaCryptoContext(dmPeerUserId, conversationId, isGroup)
  }

  // Decryption runs on Dispatchers.Default off the main thread. A change to any key cancels the
  // running decrypt and starts a new one; message.id is a key too, since a new id resets the text.
  LaunchedEffect(message.id, message.text, dmPeerUserId, conversationId, isGroup, authToken) {
    // The effect replaces decryptedText whatever decrypt returns. A null result leaves the body on
    // the raw message.text branches.
    decryptedText =
      withContext(
        context = Dispatchers.Default,
        block = { MessagePreview.decrypt(message.text, authToken, dmPeerUserId, conversationId, isGroup) },
      )
  }

  // Decrypted payload first; otherwise a forwarded profile card, if any.
  val bubble = remember(decryptedText, message.forward_profile_user_id) {
    // A parse that throws is turned into null by runCatching. In that case, a
    // forward_profile_user_id above zero gives a profile card. For example, an id of 7 gives
    // Profile(7, …), while an id of 0 or null leaves bubble null.
    decryptedText?.let { runCatching { ChatPayload.parseDecrypted(it) }.getOrNull() }
      ?: message.forward_profile_user_id?.takeIf { it > 0 }?.let {
        ParsedBubble.Profile(it, message.forward_profile_nickname, message.forward_profile_tag)
      }
  }
  // Only the file-backed bubble types supply an id; text and profile bubbles give null. The value
  // is used only by the delete call.
  val fileId = remember(bubble) {
    when (bubble) {
      is ParsedBubble.Image -> bubble.fileId
      is ParsedBubble.Voice -> bubble.fileId
      is ParsedBubble.VideoNote -> bubble.fileId
      is ParsedBubble.Video -> bubble.fileId
      is ParsedBubble.Attachment -> bubble.fileId
      else -> null
    }
  }
  // This is read fresh on every recomposition, not remembered. The marker further down also needs
  // a positive message.id.
  val edited = MessagePreview.isEdited(message)

  // Delivery ticks are shown only for own, already sent messages.
  val statusText = if (isMine && !pendingFailed && message.id > 0) {
    // Read and delivered both show a double tick and differ only in statusColor. For example,
    // delivered_at set and read_at blank gives a double tick in extra.muted.
    when {
      !message.read_at.isNullOrBlank() -> "✓✓"
      !message.delivered_at.isNullOrBlank() -> "✓✓"
      else -> "✓"
    }
  } else {
    null
  }
  // This is worked out even when statusText is null, but it is only used next to statusText.
  val statusColor = when {
    !message.read_at.isNullOrBlank() -> AccentPurple
    !message.delivered_at.isNullOrBlank() -> extra.muted
    else -> extra.mutedDim
  }

  val replyText = remember(message.reply_text) {
    message.reply_text?.let { raw ->
      val preview = if (!E2eeCrypto.isE2eeGroupPayload(raw) && !E2eeCrypto.isE2eePayload(raw)) {
        MessagePreview.fromEncrypted(raw, dmPeerUserId, conversationId, isGroup)
      } else {
        "🔒 Сообщение"
      }
      // A blank preview becomes null, so the reply quote is left out entirely.
      preview?.takeIf { it.isNotBlank() }
    }
  }
  // A missing or blank reply nickname falls back to a fixed label, so the quote always has a
  // header.
  val replyNickname = message.reply_nickname?.takeIf { it.isNotBlank() } ?: "Сообщение"

  val forwardedFromId = message.forwarded_from_message_id?.takeIf { it > 0 }

  // Only an explicit true hides the sender; a null forward_hide_sender counts as not hidden. The
  // nickname is tried first, then the tag.
  val senderNickname = if (message.forward_hide_sender != true) {
    message.sender_nickname?.takeIf { it.isNotBlank() }
      ?: message.sender_tag?.takeIf { it.isNotBlank() }
  } else {
    null
  }

  Column(
    modifier = Modifier.fillMaxWidth(),
    horizontalAlignment = if (isMine) {
      Alignment.End
    } else {
      Alignment.Start
    },
  ) {
    // In groups, incoming messages get a name line. It falls back from nickname to tag, then to a
    // generic member label.
    if (isGroup && !isMine) {
      Text(
        text = message.sender_nickname?.takeIf { it.isNotBlank() }
          ?: message.sender_tag?.takeIf { it.isNotBlank() }
          ?: "Участник",
        modifier = Modifier.padding(start = 4.dp, bottom = 2.dp),
        color = colorScheme.primary,
        fontSize = 12.sp
      )
    }
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = if (isMine) {
        Arrangement.End
      } else {
        Arrangement.Start
      },
    ) {
      Box(
        modifier = Modifier.then(
          if (message.id <= 0 && !canModify) {
            Modifier
          } else {
            Modifier
              .pointerInput(message.id, swipeReplyEnabled) {
                // Horizontal swipe on the bubble triggers a reply.
                val reply = onReply ?: return@pointerInput
                if (!swipeReplyEnabled) return@pointerInput
                // The offset is reset on each drag start and the signed x deltas are summed. Only
                // a net rightward drag triggers a reply: +40 then −10 gives 30 and a reply; +5
                // then −20 gives −15 and nothing.
                var dragTotal = 0f
                detectHorizontalDragGestures(
                  onDragStart = { dragTotal = 0f },
                  onDragEnd = { if (dragTotal > 0f) reply(message) },
                  onHorizontalDrag = { _, dragAmount -> dragTotal += dragAmount },
                )
              }
              .pointerInput(message.id) {
                // A long press only opens the menu. What the menu offers is decided when it is
                // built further down.
                detectTapGestures(onLongPress = { showMenu = true })
              }
          }
        )
      ) {
        Column {
          if (forwardedFromId != null) {
            BubbleForwardedHeader(
              senderNickname,
              message.forward_hide_sender == true,
              isMine
            )
          }
          // replyText is already null for blank previews; the extra check keeps the quote out when
          // it is empty.
          if (replyText != null && replyText.isNotBlank()) {
            BubbleReplyQuote(
              replyNickname,
              replyText,
              isMine
            )
          }
          // A failed pending send is checked before anything else. It shows the raw text through
          // the sender bubble's failed flag, whatever the decryption state.
          if (pendingFailed) {
            SenderMessageBubble(message.text, true, groupPosition)
          } else if (decryptedText == null && isMine && message.id < 0) {
            SenderMessageBubble(message.text, groupPosition = groupPosition)
          } else if (decryptedText == null) {
            if (isMine) {
              SenderMessageBubble("" + message.text, groupPosition = groupPosition)
            } else {
              RecipientMessageBubble("" + message.text, groupPosition)
            }
          } else {
            // Decryption produced text, so the parsed bubble decides the body. A null bubble falls
            // back to the raw text.
            when (bubble) {
              is ParsedBubble.Text -> {
                if (isMine) {
                  SenderMessageBubble("" + bubble.value, groupPosition = groupPosition)
                } else {
                  RecipientMessageBubble("" + bubble.value, groupPosition)
                }
              }
              is ParsedBubble.Image -> ChatImageBubble(
                bubble.fileId,
                authToken,
                isMine,
                ctxText
              )
              is ParsedBubble.Voice -> VoiceWaveformBubble(
                bubble.fileId,
                bubble.durationMs,
                authToken,
                isMine,
                ctxText
              )
              is ParsedBubble.VideoNote -> ChatVideoNoteBubble(
                bubble.fileId,
                bubble.durationMs,
                authToken,
                isMine,
                ctxText
              )
              is ParsedBubble.Video -> ChatVideoBubble(
                bubble.fileId,
                bubble.durationMs,
                authToken,
                isMine,
                ctxText
              )
              is ParsedBubble.Attachment -> ChatAttachmentBubble(
                bubble.fileId,
                bubble.name,
                authToken,
                isMine,
                ctxText
              )
              is ParsedBubble.Profile -> ProfileCardBubble(
                bubble.userId,
                bubble.nickname,
                bubble.tag,
                isMine,
                groupPosition
              ) {
                // The card always reacts to a click; it does nothing when onProfileClick is null.
                onProfileClick?.invoke(bubble.userId)
              }
              null -> {
                if (isMine) {
                  SenderMessageBubble("" + message.text, groupPosition = groupPosition)
                } else {
                  RecipientMessageBubble("" + message.text, groupPosition)
                }
              }
            }
          }
          // Local messages with an id of zero or below never show the edited marker, even if
          // isEdited is true.
          if (edited && message.id > 0) {
            Text(
              text = "изменено",
              modifier = Modifier.padding(start = 4.dp, top = 2.dp, end = 4.dp),
              color = if (isMine) {
                Color.White.copy(alpha = 0.65f)
              } else {
                extra.muted
              },
              fontSize = 10.sp
            )
          }
        }
      }
    }
    if (isMine) {
      // A failed send replaces the ticks with retry and delete actions. Both do nothing when their
      // callback is null.
      if (pendingFailed) {
        Row(
          horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
          TextButton(onClick = { onRetryPending?.invoke() }) {
            Text("Повторить", color = extra.muted)
          }
          TextButton(onClick = { onDeletePending?.invoke() }) {
            Text("Удалить", color = colorScheme.error)
          }
        }
      } else if (statusText != null) {
        Text(
          text = statusText,
          modifier = Modifier.padding(top = 2.dp, end = 4.dp),
          color = statusColor,
          fontSize = 11.sp
        )
      }
    }
  }
  // The menu lists only the actions that apply. Reply and forward need their callbacks, copy needs
  // a text bubble, edit needs canModify and a text bubble, and delete needs canModify alone.
  if (showMenu) {
    AlertDialog(
      onDismissRequest = { showMenu = false },
      confirmButton = {
        TextButton(onClick = { showMenu = false }) { Text("Закрыть") }
      },
      title = { Text("Сообщение") },
      text = {
        Column {
          if (onReply != null) {
            TextButton(onClick = {
              showMenu = false
              onReply(message)
            }) { Text("Ответить") }
          }
          if (onForward != null) {
            TextButton(onClick = {
              showMenu = false
              onForward(message)
            }) { Text("Переслать") }
          }
          if (bubble is ParsedBubble.Text) {
            // The copied text is the decrypted bubble.value, not the stored message.text. If the
            // system service is not a ClipboardManager, the safe cast gives null and nothing is
            // copied.
            TextButton(onClick = {
              val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
              clipboard?.setPrimaryClip(ClipData.newPlainText("message", bubble.value))
              showMenu = false
            }) { Text("Копировать") }
          }
          if (canModify) {
            if (bubble is ParsedBubble.Text) {
              // The edit field is filled with the current decrypted text, and any earlier error is
              // cleared before the edit dialog opens.
              TextButton(onClick = {
                editText = bubble.value
                editError = null
                showMenu = false
                showEdit = true
              }) { Text("Изменить") }
            }
            TextButton(onClick = {
              showMenu = false
              showDelete = true
            }) { Text("Удалить") }
          }
        }
      },
    )
  }
  if (showEdit) {
    AlertDialog(
      onDismissRequest = { showEdit = false },
      confirmButton = {
        TextButton(onClick = {
          val newText = editText
          showEdit = false
          if (newText.isNotBlank() && message.id > 0) {
            scope.launch {
              val updated = withContext(Dispatchers.IO) {
                // Any exception is turned into null, so a thrown error and a null result take the
                // same retry path below.
                runCatching {
                  ChatMessageActions.editMessage(authToken, message, newText, dmPeerUserId, conversationId, isGroup)
                }.getOrNull()
              }
              if (updated != null) {
                // The caller gets the updated MessageDto and is expected to replace the message in
                // its list; this composable does not keep it.
                onMessageUpdated(updated)
              } else {
                // A refused or failed edit opens the dialog again with the typed text and a notice.
                editText = newText
                editError = "Не удалось изменить сообщение"
                showEdit = true
              }
            }
          }
        }) { Text("Сохранить") }
      },
      dismissButton = {
        TextButton(onClick = { showEdit = false }) { Text("Отмена") }
      },
      title = { Text("Изменить сообщение") },
      text = {
        Column {
          editError?.let { Text(it, color = colorScheme.error) }
          OutlinedTextField(value = editText, onValueChange = { editText = it })
        }
      },
    )
  }
  if (showDelete) {
    AlertDialog(
      onDismissRequest = { showDelete = false },
      confirmButton = {
        TextButton(onClick = {
          scope.launch {
            // Unlike edit, the dialog stays open while the request runs, so the error text can
            // appear inside it.
            val result = withContext(Dispatchers.IO) {
              runCatching { ChatMessageActions.deleteMessage(context, authToken, message, fileId) }
            }
            // Success closes the dialog and reports the id. Failure shows the exception message,
            // or its toString when the message is null, and leaves the dialog open for another
            // try.
            result
              .onSuccess {
                showDelete = false
                onMessageDeleted(message.id)
              }
              .onFailure { deleteError = it.message ?: it.toString() }
          }
        }) { Text("Удалить", color = colorScheme.error) }
      },
      dismissButton = {
        TextButton(onClick = { showDelete = false }) { Text("Отмена") }
      },
      title = { Text("Удалить сообщение?") },
      text = {
        deleteError?.let { Text(it, color = colorScheme.error) }
      },
    )
  }
}

// Profile card bubble: a tinted, clickable box with the user's name, an optional
// tag line and an "open" link.
@Composable
private fun ProfileCardBubble(userId: Int, nickname: String?, tag: String?, isMine: Boolean, groupPosition: BubbleGroupPosition, onClick: () -> Unit) {
    // On own messages the card uses the accent color with onPrimary text. On others' messages it
    // uses the input field color with onSurface text.
    val containerColor = if (isMine) AccentPurple else RLGramTheme.extra.inputField
    val textColor = if (isMine) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
    val mutedColor = if (isMine) MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.8f) else RLGramTheme.extra.muted
    Box(
        Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(containerColor)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        Column {
            Text("👤 Профиль", color = mutedColor, fontSize = 11.sp)
            // A null or blank nickname both show the generic user label.
            Text(
                nickname?.ifBlank { null } ?: "Пользователь",
                color = textColor,
                fontWeight = FontWeight.SemiBold
            )
            // The tag line is left out when the tag is null or blank.
            if (!tag.isNullOrBlank()) {
                Text(
                    "@$tag",
                    color = if (isMine) MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.85f) else RLGramTheme.extra.muted,
                    fontSize = 12.sp
                )
            }
            Text(
                "Открыть →",
                color = if (isMine) MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f) else AccentPurple,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
    }
}

@Composable
private fun ChatImageBubble(
    fileId: String,
    authToken: String,
    isMine: Boolean,
    crypto: MediaCryptoContext,
) {
    val colors = MaterialTheme.colorScheme
    val extra = RLGramTheme.extra
    // Both holders are keyed on fileId, so a different file starts over with a spinner and no
    // error. They are passed to loadChatImage, which reports its result through them.
    val bitmapState = remember(fileId) { mutableStateOf<Bitmap?>(null) }
    val errorState = remember(fileId) { mutableStateOf(false) }
    var bitmap by bitmapState
    val error by errorState
    var fullscreen by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Download and decrypt the image off the main thread
    LaunchedEffect(fileId, authToken, crypto) {
        // The loader runs on Dispatchers.IO inside the effect. A change of fileId, token or crypto
        // context cancels the effect's coroutine and starts a new load.
        withContext(Dispatchers.IO) {
            loadChatImage(context, authToken, fileId, crypto, bitmapState, errorState)
        }
    }
    val bg = if (isMine) colors.surfaceVariant else extra.bubbleOther
    Box(
        modifier = Modifier
            .size(200.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .then(if (bitmap != null) Modifier.clickable { fullscreen = true } else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The error state takes precedence over a loaded bitmap, and a spinner shows while neither
        // is set.
        when {
            error -> Text("Фото недоступно", color = extra.bubbleOtherText, fontSize = 13.sp)
            bitmap != null -> Image(
                bitmap = bitmap!!.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            else -> CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 2.dp)
        }
    }
    if (fullscreen && bitmap != null) {
        FullScreenImageViewer(bitmap = bitmap!!, onDismiss = { fullscreen = false })
    }
}

@Composable
private fun ChatVideoNoteBubble(
    fileId: String,
    durationMs: Long,
    authToken: String,
    isMine: Boolean,
    crypto: MediaCryptoContext,
) {
    val extra = RLGramTheme.extra
    val context = LocalContext.current
    // All five holders are keyed on fileId, so switching files resets playback, expansion and
    // loading. loading starts as true so the spinner shows on first composition.
    val thumb = remember(fileId) { mutableStateOf<Bitmap?>(null) }
    val videoFile = remember(fileId) { mutableStateOf<File?>(null) }
    val playerShown = remember(fileId) { mutableStateOf(false) }
    val expanded = remember(fileId) { mutableStateOf(false) }
    val loading = remember(fileId) { mutableStateOf(true) }

    LaunchedEffect(fileId, authToken, crypto) {
        // loading is set to true again each time the effect restarts; the loader receives the
        // holder to clear it.
        loading.value = true
        // The file comes from the media cache, decrypted with the chat's keys; the thumbnail is
        // its first frame.
        withContext(Dispatchers.IO) {
            loadChatVideoNoteBubble(context, authToken, fileId, crypto, videoFile, thumb, loading)
        }
    }

    // The duration is shown in whole seconds by integer division, so 5900 ms shows as 5. A
    // duration of zero or below gives an empty string and hides the badge.
    val durationText = if (durationMs > 0L) "${durationMs / 1000L} с" else ""
    // The bubble accepts taps only once the decrypted file is present.
    val canPlay = videoFile.value != null

    Box(
        modifier = Modifier
            .size(180.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(enabled = canPlay) { noteBubbleTogglePlay(playerShown, expanded) },
        contentAlignment = Alignment.Center,
    ) {
        // Loading comes first, then the inline player, then the thumbnail with a play overlay. If
        // none of these apply, an unavailable label is shown.
        when {
            loading.value -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = extra.bubbleOtherText,
                    strokeWidth = 2.dp,
                )
            }
            playerShown.value && videoFile.value != null -> {
                CircularVideoPlayer(
                    videoFile = videoFile.value!!,
                    modifier = Modifier.fillMaxSize(),
                    onStopped = { noteBubbleStop(playerShown) },
                )
            }
            thumb.value != null -> {
                Image(
                    bitmap = thumb.value!!.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0x44000000)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "▶",
                        color = Color.White,
                        fontSize = 36.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            else -> {
                Text("Кружок недоступен", color = extra.bubbleOtherText, fontSize = 12.sp)
            }
        }

        // The duration badge is hidden while the note plays inline or is open in the expanded
        // viewer.
        if (durationText.isNotEmpty() && !playerShown.value && !expanded.value) {
            Text(
                text = durationText,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 12.dp)
                    .background(Color(0x88000000), RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 12.sp,
            )
        }
    }

    // The expanded viewer needs the file as well. Dismissing it clears both flags through
    // noteBubbleReset.
    if (expanded.value && videoFile.value != null) {
        ExpandedVideoNoteViewer(
            file = videoFile.value!!,
            onDismiss = { noteBubbleReset(playerShown, expanded) },
        )
    }
}

// Stops playback when it is running, otherwise requests it.
private fun noteBubbleTogglePlay(
    playing: MutableState<Boolean>,
    expanded: MutableState<Boolean>
) {
    // When not playing inline, a tap sets expanded, which opens ExpandedVideoNoteViewer rather
    // than the inline player.
    if (playing.value) {
        playing.value = false
    } else {
        expanded.value = true
    }
}

/**
 * This clears only the inline playing flag; expanded is left as it is.
 */
private fun noteBubbleStop(playing: MutableState<Boolean>) {
    playing.value = false
}

private fun noteBubbleReset(
    playing: MutableState<Boolean>,
    expanded: MutableState<Boolean>
) {
    // Both flags are cleared, so the next tap goes through noteBubbleTogglePlay from a clean
    // state.
    expanded.value = false
    playing.value = false
}

@Composable
private fun ChatVideoBubble(
    fileId: String,
    durationMs: Long,
    authToken: String,
    isMine: Boolean,
    crypto: MediaCryptoContext
) {
    val colorScheme = MaterialTheme.colorScheme
    val extra = RLGramTheme.extra
    val context = LocalContext.current
    val thumb = remember(fileId) { mutableStateOf<android.graphics.Bitmap?>(null) }
    val videoFile = remember(fileId) { mutableStateOf<File?>(null) }
    // Tapping sets this flag to open the full-screen video viewer, and the viewer's dismiss
    // callback clears it.
    val opened = remember { mutableStateOf(false) }

    // The loader receives the file and thumbnail holders and fills them on Dispatchers.IO.
    LaunchedEffect(fileId, authToken, crypto) {
        withContext(Dispatchers.IO) {
            loadChatVideoBubble(context, authToken, fileId, crypto, videoFile, thumb)
        }
    }

    val bg = if (isMine) colorScheme.surfaceVariant else extra.bubbleOther
    // Whole seconds by integer division with a leading space, so 65000 ms shows as 65 after the
    // play glyph. A duration of zero or below shows only the glyph.
    val durText = if (durationMs > 0) " ${durationMs / 1000L} \u0441" else ""

    Box(
        modifier = Modifier
            .widthIn(max = 220.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .clickable(onClick = { opened.value = true }, enabled = videoFile.value != null),
        contentAlignment = Alignment.Center
    ) {
        // A spinner stands in while thumb is null. The play label is drawn over either one.
        thumb.value?.let { img ->
            Image(
                bitmap = img.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth
            )
        } ?: run {
            CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 2.dp)
        }
        Text(
            "▶$durText",
            Modifier.align(Alignment.BottomEnd).padding(8.dp),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
    // The viewer opens only when the flag is set and the file exists.
    if (opened.value && videoFile.value != null) {
        FullScreenVideoViewer(videoFile.value!!) { opened.value = false }
    }
}

// Attachment bubble: a tap starts loading the file once; further taps are ignored while it runs.
@Composable
private fun ChatAttachmentBubble(
    fileId: String,
    displayName: String,
    authToken: String,
    isMine: Boolean,
    crypto: MediaCryptoContext,
) {
    val extra = RLGramTheme.extra
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This flag guards against repeated taps. In this composable only the click sets it; it is
    // passed to loadAttachmentFile along with the crypto context.
    val loading = remember { mutableStateOf(false) }
    val bg = if (isMine) extra.bubbleMine else extra.bubbleOther
    val fg = if (isMine) extra.bubbleMineText else extra.bubbleOtherText
    TextButton(
        onClick = {
            if (loading.value) return@TextButton
            loading.value = true
            scope.launch(Dispatchers.IO) {
                // The load runs in the composition's scope on Dispatchers.IO, so it is cancelled
                // if the bubble leaves the composition.
                loadAttachmentFile(context, authToken, fileId, crypto, displayName, loading)
            }
        },
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) { Text("\uD83D\uDCCE $displayName", color = fg, fontSize = 14.sp, maxLines = 2) }
}
