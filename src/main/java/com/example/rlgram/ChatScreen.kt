package com.example.rlgram

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.rlgram.chat.ChatTimeline
import com.example.rlgram.chat.ChatTimelineItem
import com.example.rlgram.chat.MediaRecordButton
import com.example.rlgram.chat.MessagePreview
import com.example.rlgram.chat.PresenceFormatter
import com.example.rlgram.chat.PresenceOptions
import com.example.rlgram.chat.RecordMode
import com.example.rlgram.chat.RecordingInputBar
import com.example.rlgram.chat.ReplyComposeBar
import com.example.rlgram.chat.VideoNoteRecordDialog
import com.example.rlgram.chat.formatRecordDuration
import com.example.rlgram.data.AppPreferences
import com.example.rlgram.data.MessageCacheStore
import com.example.rlgram.data.OfflineMessageQueue
import com.example.rlgram.data.SwipeSettings
import com.example.rlgram.network.DialogItemDto
import com.example.rlgram.network.MarkReadRequest
import com.example.rlgram.network.MessageDto
import com.example.rlgram.network.NetworkConnectivity
import com.example.rlgram.network.NetworkUiState
import com.example.rlgram.network.OfflineSync
import com.example.rlgram.network.ProfileUserNested
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.SocketManager
import com.example.rlgram.ui.theme.RLGramTheme
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One conversation: history (cached first), live updates over the socket, the composer with
 * reply, media and voice, search and forwarding. A negative conversation id is a decoy chat,
 * which shows the decoy messages and never touches the server or the socket.
 */
@Composable
fun ChatScreen(
    authToken: String,
    conversationId: Int,
    chatType: String,
    currentUserId: Int,
    otherUserId: Int,
    title: String,
    onBackClick: () -> Unit,
    onProfileClick: (() -> Unit)?,
    onOpenUserProfile: ((Int) -> Unit)?,
    onGroupInfoClick: (() -> Unit)?,
    onVoiceCallClick: (() -> Unit)?,
    onVideoCallClick: (() -> Unit)?,
    decoyMode: Boolean,
    isSecret: Boolean,
) {
    val isGroup = chatType == "group"
    val offlineChat = decoyMode || DecoyIds.isDecoyConversation(conversationId)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colorScheme = MaterialTheme.colorScheme
    val extra = RLGramTheme.extra
    val messages = remember(conversationId) { mutableStateOf<List<MessageDto>>(emptyList()) }
    val pendingMessages = remember(conversationId) { mutableStateOf<List<PendingOutgoing>>(emptyList()) }
    val replyTo = remember(conversationId) { mutableStateOf<MessageDto?>(null) }
    val forwardMessage = remember { mutableStateOf<MessageDto?>(null) }
    val forwardDialogs = remember { mutableStateOf<List<DialogItemDto>>(emptyList()) }
    val forwardHideSender = remember { mutableStateOf(false) }
    val forwardIncludeProfile = remember { mutableStateOf(false) }
    val highlightMessageId = remember { mutableStateOf<Int?>(null) }
    val swipeSettings = AppPreferences.swipeSettingsFlow(context).collectAsState(SwipeSettings())
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val searchOpen = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val searchResults = remember { mutableStateOf<List<MessageDto>>(emptyList()) }
    val searchBusy = remember { mutableStateOf(false) }
    val searchError = remember { mutableStateOf<String?>(null) }
    val peerTyping = remember { mutableStateOf(false) }
    val presence = remember { mutableStateOf<String?>(null) }
    val peer = remember { mutableStateOf<ProfileUserNested?>(null) }
    val network = NetworkConnectivity.state.collectAsState()
    val input = remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    val voiceRecorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val voiceFile = remember { mutableStateOf<File?>(null) }
    val recordStart = remember { mutableLongStateOf(0L) }
    val recordElapsedMs = remember { mutableLongStateOf(0L) }
    val recordMode = remember { mutableStateOf(RecordMode.Voice) }
    val showVideoNoteDialog = remember { mutableStateOf(false) }
    val recv = otherUserId.takeIf { !isGroup && it > 0 }
    val isThisChat = { m: MessageDto ->
        m.conversation_id == conversationId ||
            (m.conversation_id == null && recv != null && (m.sender_id == recv || m.receiver_id == recv))
    }

    // History: the decoy messages, or the cache at once and then the server, which is saved back.
    LaunchedEffect(conversationId, authToken) {
        if (offlineChat) {
            val slot = DecoyIds.slotFromConversationId(conversationId) ?: 0
            val fromServer = runCatching { RetrofitClient.api.getDecoyMessages(authToken, slot).body()?.messages }.getOrNull()
            messages.value = fromServer?.map { MessageDto(it.id, if (it.senderIsUser) currentUserId else -1, text = it.text, created_at = "") }
                ?.takeIf { it.isNotEmpty() }
                ?: DecoyDefaults.messagesForSlot(slot, currentUserId, conversationId)
            return@LaunchedEffect
        }
        val cached = withContext(Dispatchers.IO) { MessageCacheStore.load(context, conversationId) }
        if (cached.isNotEmpty()) messages.value = cached
        pendingMessages.value = OfflineMessageQueue.loadForConversation(context, conversationId)
            .map { PendingOutgoing(it.clientId, it.plainPreview, it.encryptedText) }
        try {
            val response = RetrofitClient.api.getConversationMessages(authToken, conversationId)
            if (response.isSuccessful) {
                messages.value = response.body()?.messages.orEmpty()
                withContext(Dispatchers.IO) { MessageCacheStore.save(context, conversationId, messages.value) }
            }
            RetrofitClient.api.markConversationRead(authToken, MarkReadRequest(recv, conversationId))
        } catch (e: Exception) {
            // Offline: the cached history stays on screen.
        }
    }

    // The DM header: the peer's avatar and badge, and the presence line.
    LaunchedEffect(otherUserId, authToken) {
        if (offlineChat || recv == null) return@LaunchedEffect
        try {
            val profile = RetrofitClient.api.getUserProfile(authToken, recv).body()
            val blocked = RetrofitClient.api.getBlockStatus(authToken, recv).body()?.blocked == true
            peer.value = profile?.user
            profile?.presence?.let {
                presence.value = PresenceFormatter.format(it.online, it.lastSeenAt, PresenceOptions(blocked = blocked, lastSeenHidden = it.lastSeenHidden))
            }
        } catch (e: Exception) {
        }
    }

    // The recording bar's time moves on about five times a second while the microphone records.
    LaunchedEffect(voiceRecorder.value) {
        while (voiceRecorder.value != null) {
            recordElapsedMs.longValue = System.currentTimeMillis() - recordStart.longValue
            delay(200L)
        }
    }

    // Acks and refusals of queued messages update the pending bubbles.
    LaunchedEffect(conversationId) { OfflineSync.sentClientIds.collect(PendingRemover(pendingMessages)) }
    LaunchedEffect(conversationId) { OfflineSync.failedClientIds.collect(PendingUpdater(pendingMessages)) }
    LaunchedEffect(messages.value) {
        if (!offlineChat && messages.value.isNotEmpty()) withContext(Dispatchers.IO) { MessageCacheStore.save(context, conversationId, messages.value) }
    }

    // Live updates for this chat. Listeners run on the socket thread, so each change is applied
    // on the screen's scope.
    DisposableEffect(conversationId, authToken) {
        if (offlineChat) return@DisposableEffect TypingStopOnDispose(true, conversationId)
        fun patch(ids: Collection<Int>, change: (MessageDto) -> MessageDto) = scope.launch {
            messages.value = messages.value.map { if (it.id in ids) change(it) else it }
        }
        ChatScreenListenersDisposable(
            SocketManager.addMessageListener { m ->
                if (!isThisChat(m)) return@addMessageListener
                scope.launch {
                    if (messages.value.none { it.id == m.id }) messages.value = messages.value + m
                    m.clientMessageId?.let { id -> pendingMessages.value = pendingMessages.value.filter { it.clientId != id } }
                    if (m.sender_id != currentUserId) {
                        peerTyping.value = false
                        runCatching { RetrofitClient.api.markConversationRead(authToken, MarkReadRequest(recv, conversationId)) }
                    }
                }
            },
            SocketManager.addMessageStatusListener { u ->
                patch(listOf(u.messageId)) { it.copy(delivered_at = u.deliveredAt ?: it.delivered_at, read_at = u.readAt ?: it.read_at) }
            },
            SocketManager.addMessagesReadListener { u ->
                if (u.conversationId == null || u.conversationId == conversationId) {
                    patch(u.messageIds) { it.copy(read_at = it.read_at ?: it.created_at) }
                }
            },
            SocketManager.addMessageErrorListener { e ->
                if (pendingMessages.value.any { it.clientId == e.clientMessageId }) scope.launch { errorMessage.value = e.message }
            },
            SocketManager.addMessageDeletedListener { u ->
                if (u.conversationId == null || u.conversationId == conversationId) scope.launch { RemoveMessageByIdAction(messages)(u.messageId) }
            },
            SocketManager.addPresenceListener { p ->
                if (p.userId == recv) scope.launch { presence.value = PresenceFormatter.format(p.online, p.lastSeenAt) }
            },
            SocketManager.addTypingListener { t ->
                if (t.conversationId == conversationId && t.userId != currentUserId) scope.launch { peerTyping.value = t.typing }
            },
            // An edit only replaces the text and its time; the rest of the message stays.
            SocketManager.addMessageEditedListener { m ->
                patch(listOf(m.id)) { it.copy(text = m.text, edited_at = m.edited_at ?: it.edited_at) }
            },
            peerTyping,
        )
    }
    DisposableEffect(conversationId) { TypingStopOnDispose(offlineChat, conversationId) }
    DisposableEffect(Unit) { VoiceCleanupDisposable(voiceRecorder, voiceFile) }

    val timeline = remember(messages.value) { ChatTimeline.build(messages.value) }
    LaunchedEffect(timeline.size, pendingMessages.value.size) {
        val last = timeline.size + pendingMessages.value.size - 1
        if (last >= 0 && highlightMessageId.value == null) listState.scrollToItem(last)
    }

    fun sendText() {
        val trimmed = input.value.trim()
        if (trimmed.isEmpty()) return
        input.value = ""
        val reply = replyTo.value
        replyTo.value = null
        if (offlineChat) {
            // A decoy chat keeps what is typed on this device only.
            messages.value = messages.value + MessageDto(-(messages.value.size + 1), currentUserId, text = trimmed, created_at = "")
            return
        }
        SocketManager.emitTypingStop(conversationId)
        scope.launch {
            val encrypted = encryptTextForChat(authToken, trimmed, otherUserId, conversationId, isGroup)
            val pending = PendingOutgoing(UUID.randomUUID().toString(), trimmed, encrypted, replyTo = reply)
            pendingMessages.value = pendingMessages.value + pending
            EnqueuePendingAction(scope, pending, conversationId, otherUserId, context, pendingMessages, isGroup)()
        }
    }

    val visualPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { pickVisualSend(context, uri, authToken, conversationId, otherUserId, isGroup, errorMessage) }
    }
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { pickFileSend(context, uri, authToken, conversationId, otherUserId, isGroup, errorMessage) }
    }
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    fun startVoice() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        val file = File.createTempFile("voice_", ".m4a", context.cacheDir)
        try {
            @Suppress("DEPRECATION")
            voiceRecorder.value = MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            voiceFile.value = file
            recordStart.longValue = System.currentTimeMillis()
            recordElapsedMs.longValue = 0L
        } catch (e: Exception) {
            showVoiceSendError(errorMessage)
        }
    }

    fun stopVoice() {
        val recorder = voiceRecorder.value ?: return
        val file = voiceFile.value
        voiceRecorder.value = null
        voiceFile.value = null
        val durationMs = System.currentTimeMillis() - recordStart.longValue
        runCatching { recorder.stop() }
        recorder.release()
        if (file == null) return
        scope.launch(Dispatchers.IO) {
            try {
                sendMediaEnvelope(authToken, conversationId, recv, "voice", file.readBytes(), durationMs, isGroup = isGroup)
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { showVoiceSendError(errorMessage) }
            } finally {
                file.delete()
            }
        }
    }

    Column(Modifier.fillMaxSize().background(extra.scaffold)) {
        ChatHeader(
            username = title,
            presenceSubtitle = if (peerTyping.value) "печатает…" else presence.value,
            networkStatus = when (network.value) {
                NetworkUiState.Offline -> "Нет сети"
                NetworkUiState.Connecting -> "Подключение…"
                else -> null
            }.takeIf { !offlineChat },
            avatarUrl = peer.value?.avatarUrl,
            authToken = authToken,
            isGroup = isGroup,
            isSecret = isSecret,
            isPremium = peer.value?.isPremium == true,
            premiumBadgeStyle = peer.value?.premiumBadgeStyle,
            onBackClick = onBackClick,
            onProfileClick = onProfileClick ?: onGroupInfoClick,
            onVoiceCallClick = onVoiceCallClick.takeIf { !isGroup },
            onVideoCallClick = onVideoCallClick.takeIf { !isGroup },
            onSearchClick = if (offlineChat) null else ({ searchOpen.value = !searchOpen.value }),
        )
        if (searchOpen.value) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(searchQuery.value, { searchQuery.value = it }, Modifier.weight(1f), singleLine = true, placeholder = { Text("Поиск в чате") })
                TextButton(onClick = {
                    if (searchQuery.value.isNotBlank()) scope.launch { searchMessages(authToken, conversationId, searchBusy, searchError, searchQuery, searchResults) }
                }, enabled = !searchBusy.value) { Text("Найти") }
            }
            searchError.value?.let { Text(it, Modifier.padding(horizontal = 12.dp), color = extra.muted, fontSize = 13.sp) }
            Column(Modifier.heightIn(max = 180.dp)) {
                // A tapped result is highlighted and scrolled to in the history.
                searchResults.value.forEach { found ->
                    Text(
                        MessagePreview.fromStoredText(found.text, recv, conversationId, isGroup),
                        Modifier.fillMaxWidth().clickable {
                            highlightMessageId.value = found.id
                            val index = timeline.indexOfFirst { it is ChatTimelineItem.Message && it.message.id == found.id }
                            if (index >= 0) scope.launch { listState.animateScrollToItem(index) }
                        }.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = colorScheme.onSurface,
                        maxLines = 1,
                    )
                }
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp), state = listState) {
            val itemContent = ChatScreenItemContent(
                timeline, currentUserId, colorScheme, extra, highlightMessageId, otherUserId, authToken, isGroup,
                conversationId, scope, onOpenUserProfile ?: {}, swipeSettings, messages, replyTo, forwardMessage, forwardDialogs,
            )
            items(timeline.size) { itemContent(this, it) }
            val pendingItem = PendingMessageItem(pendingMessages.value, currentUserId, otherUserId, conversationId, authToken, scope, isGroup, context, pendingMessages)
            items(pendingMessages.value.size) { pendingItem(this, it) }
        }
        errorMessage.value?.let {
            Text(it, Modifier.fillMaxWidth().clickable { errorMessage.value = null }.padding(8.dp), color = colorScheme.error, fontSize = 13.sp)
        }
        replyTo.value?.let { reply ->
            ReplyComposeBar(
                author = reply.sender_nickname ?: reply.sender_tag ?: "Сообщение",
                preview = MessagePreview.fromStoredText(reply.text, recv, conversationId, isGroup),
                onDismiss = { replyTo.value = null },
            )
        }
        if (voiceRecorder.value != null) {
            RecordingInputBar("Запись", formatRecordDuration(recordElapsedMs.longValue))
        }
        Row(Modifier.fillMaxWidth().background(extra.inputBar).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            if (!offlineChat) {
                TextButton(onClick = { visualPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) }) { Text("🖼") }
                TextButton(onClick = { filePicker.launch("*/*") }) { Text("📎") }
            }
            OutlinedTextField(
                value = input.value,
                onValueChange = {
                    if (!offlineChat && it.isNotBlank() != input.value.isNotBlank()) {
                        if (it.isNotBlank()) SocketManager.emitTypingStart(conversationId) else SocketManager.emitTypingStop(conversationId)
                    }
                    input.value = it
                },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Сообщение") },
                maxLines = 4,
            )
            if (input.value.isNotBlank() || offlineChat) {
                TextButton(onClick = { sendText() }) { Text("Отправить") }
            } else {
                MediaRecordButton(
                    mode = recordMode.value,
                    isRecording = voiceRecorder.value != null,
                    onModeToggle = { recordMode.value = if (recordMode.value == RecordMode.Voice) RecordMode.VideoNote else RecordMode.Voice },
                    onStartRecording = { if (recordMode.value == RecordMode.Voice) startVoice() else showVideoNoteDialog.value = true },
                    onStopRecording = { stopVoice() },
                )
            }
        }
    }

    forwardMessage.value?.let { msg ->
        AlertDialog(
            onDismissRequest = { forwardMessage.value = null },
            confirmButton = { TextButton(onClick = { forwardMessage.value = null }) { Text("Отмена") } },
            title = { Text("Переслать") },
            text = {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Скрыть отправителя", Modifier.weight(1f))
                        Switch(forwardHideSender.value, { forwardHideSender.value = it })
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Добавить профиль", Modifier.weight(1f))
                        Switch(forwardIncludeProfile.value, { forwardIncludeProfile.value = it })
                    }
                    forwardDialogs.value.forEach { d ->
                        Text(
                            d.displayName(),
                            Modifier.fillMaxWidth().clickable {
                                scope.launch { runCatching { forwardMessageWithProfile(authToken, msg, d, forwardHideSender, forwardIncludeProfile, forwardMessage) } }
                            }.padding(vertical = 10.dp),
                        )
                    }
                }
            },
        )
    }
    if (showVideoNoteDialog.value) {
        VideoNoteRecordDialog(
            onDismiss = { showVideoNoteDialog.value = false },
            onRecorded = { file ->
                showVideoNoteDialog.value = false
                scope.launch(Dispatchers.IO) { sendVideoNote(file, authToken, conversationId, otherUserId, isGroup, errorMessage) }
            },
        )
    }
}
