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
  var showMenu by remember { mutableStateOf(false) }
  var showEdit by remember { mutableStateOf(false) }
  var showDelete by remember { mutableStateOf(false) }
  var deleteError by remember { mutableStateOf<String?>(null) }
  var editText by remember { mutableStateOf("") }
  // Keyed on id and text so a recycled bubble or an edited message starts again from null, and the
  // previous message's plaintext is never shown under the new one.
  var decryptedText by remember(message.id, message.text) { mutableStateOf<String?>(null) }

  // Remembered on the three keys so media bubbles receive the same context object across
  // recompositions.
  val ctxText = remember(dmPeerUserId, conversationId, isGroup) {
    MediaCryptoContext(dmPeerUserId, conversationId, isGroup)
  }

  // Decryption runs on Dispatchers.Default off the main thread. A change to any key cancels the
  // running decrypt and starts a new one.
  LaunchedEffect(message.text, dmPeerUserId, conversationId, isGroup, authToken) {
    decryptedText =
      withContext(
        context = Dispatchers.Default,
        block = { MessagePreview.decrypt(message.text, authToken, dmPeerUserId, conversationId, isGroup) },
      )
  }

  // Decrypted payload first; otherwise a forwarded profile card, if any.
  val bubble = remember(decryptedText, message.forward_profile_user_id) {
    // A payload that fails to parse yields null instead of throwing. The forwarded profile card is
    // used only when decryption produced nothing usable and its user id is positive.
    decryptedText?.let { runCatching { ChatPayload.parseDecrypted(it) }.getOrNull() }
      ?: message.forward_profile_user_id?.takeIf { it > 0 }?.let {
        ParsedBubble.Profile(it, message.forward_profile_nickname, message.forward_profile_tag)
      }
  }
  // This is null for text and profile bubbles. It is passed to deleteMessage along with the
  // message.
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
  val edited = MessagePreview.isEdited(message)

  // Delivery ticks are shown only for own, already sent messages.
  val statusText = if (isMine && !pendingFailed && message.id > 0) {
    when {
      !message.read_at.isNullOrBlank() -> "✓✓"
      !message.delivered_at.isNullOrBlank() -> "✓✓"
      else -> "✓"
    }
  } else {
    null
  }
  // This is computed for every message but is only used when statusText is non-null.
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
      // A blank preview becomes null, so no quote is drawn.
      preview?.takeIf { it.isNotBlank() }
    }
  }
  val replyNickname = message.reply_nickname?.takeIf { it.isNotBlank() } ?: "Сообщение"

  val forwardedFromId = message.forwarded_from_message_id?.takeIf { it > 0 }

  // When the sender is hidden on a forward, the header gets null. Otherwise it uses the nickname,
  // then the tag.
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
    // In groups, incoming messages always get a sender line, falling back to "Участник" when both
    // nickname and tag are blank.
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
                // The early return leaves the handler idle. Changing swipeReplyEnabled is a key,
                // so it restarts this block.
                if (!swipeReplyEnabled) return@pointerInput
                // Any net rightward drag counts as a reply swipe, with no minimum distance: +30
                // then -10 totals +20 and replies, while a net -5 does nothing. The total is reset
                // at every drag start.
                var dragTotal = 0f
                detectHorizontalDragGestures(
                  onDragStart = { dragTotal = 0f },
                  onDragEnd = { if (dragTotal > 0f) reply(message) },
                  onHorizontalDrag = { _, dragAmount -> dragTotal += dragAmount },
                )
              }
              .pointerInput(message.id) {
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
          if (replyText != null && replyText.isNotBlank()) {
            BubbleReplyQuote(
              replyNickname,
              replyText,
              isMine
            )
          }
          // A failed send shows message.text as-is, with the failed flag set.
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
                onProfileClick?.invoke(bubble.userId)
              }
              // Nothing parsed and no profile card, so fall back to message.text.
              null -> {
                if (isMine) {
                  SenderMessageBubble("" + message.text, groupPosition = groupPosition)
                } else {
                  RecipientMessageBubble("" + message.text, groupPosition)
                }
              }
            }
          }
          // The edited marker is shown only for messages with a positive id.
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
          // Copy is offered only for text bubbles and copies the parsed value.
          if (bubble is ParsedBubble.Text) {
            TextButton(onClick = {
              val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
              clipboard?.setPrimaryClip(ClipData.newPlainText("message", bubble.value))
              showMenu = false
            }) { Text("Копировать") }
          }
          if (canModify) {
            // Only text bubbles can be edited. Delete below is offered for every bubble type when
            // canModify is true.
            if (bubble is ParsedBubble.Text) {
              TextButton(onClick = {
                editText = bubble.value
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
            // This scope belongs to the bubble's composition, so leaving composition cancels a
            // request still in flight.
            scope.launch {
              val updated = withContext(Dispatchers.IO) {
                runCatching {
                  ChatMessageActions.editMessage(authToken, message, newText, dmPeerUserId, conversationId, isGroup)
                }.getOrNull()
              }
              if (updated != null) {
                onMessageUpdated(updated)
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
        OutlinedTextField(value = editText, onValueChange = { editText = it })
      },
    )
  }
  if (showDelete) {
    AlertDialog(
      onDismissRequest = { showDelete = false },
      confirmButton = {
        TextButton(onClick = {
          scope.launch {
            val result = withContext(Dispatchers.IO) {
              runCatching { ChatMessageActions.deleteMessage(context, authToken, message, fileId) }
            }
            result
              .onSuccess {
                // The dialog closes only on success. A failure keeps it open and shows the
                // exception message, or its toString when the message is null.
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
