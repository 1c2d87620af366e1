package com.example.rlgram

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.rlgram.network.GroupMemberDto
import com.example.rlgram.ui.ProfileSectionGroup
import com.example.rlgram.ui.ProfileSectionTitle
import com.example.rlgram.ui.UserAvatar
import com.example.rlgram.ui.theme.AccentPurple
import com.example.rlgram.ui.theme.RLGramTheme
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Group details screen. It loads group info on entry, shows admin controls only when the server
 * reports this user's role as "admin", and sends every change to the server. The screen then
 * reloads rather than patching local state. onDeleted defaults to onBackClick. currentUserId is
 * sent only by the non-admin "delete group" path.
 */
@Composable
fun GroupInfoScreen(
    authToken: String,
    conversationId: Int,
    title: String,
    currentUserId: Int = 0,
    onBackClick: () -> Unit,
    onDeleted: () -> Unit = onBackClick,
    onSharedMediaClick: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = MaterialTheme.colorScheme
    val extra = RLGramTheme.extra

    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var premiumActive by remember { mutableStateOf(false) }
    var groupTitle by remember { mutableStateOf(title) }
    var editTitle by remember { mutableStateOf(title) }
    var inviteToken by remember { mutableStateOf<String?>(null) }
    var publicSlug by remember { mutableStateOf<String?>(null) }
    var editSlug by remember { mutableStateOf("") }
    var myRole by remember { mutableStateOf<String?>(null) }
    var members by remember { mutableStateOf<List<GroupMemberDto>>(emptyList()) }
    var memberCount by remember { mutableStateOf(0) }
    var channelMode by remember { mutableStateOf(false) }
    var hideMembers by remember { mutableStateOf(false) }
    var groupAvatarUrl by remember { mutableStateOf<String?>(null) }
    var showRenameDialog by remember { mutableStateOf(false) }
    var showInviteTokenDialog by remember { mutableStateOf(false) }
    var showSlugDialog by remember { mutableStateOf(false) }
    var slugError by remember { mutableStateOf<String?>(null) }
    var slugSaving by remember { mutableStateOf(false) }
    var editInviteToken by remember { mutableStateOf("") }
    var showDeleteConfirm by remember { mutableStateOf(false) }

    // Each call launches its own coroutine, and the spinner replaces the whole content until that
    // request finishes. If the response is not ok or the call throws, only the error text changes
    // and every other field keeps its previous value.
    fun load() {
        scope.launch {
            loading = true
            error = null
            try {
                val resp = RetrofitInstance.apiService.getGroupInfo(authHeader(authToken), conversationId)
                // A non-2xx or ok=false response does not throw, so it lands in the else branch
                // rather than the catch.
                if (resp.body()?.ok == true) {
                    val g = resp.body()?.group
                    // Falls back to the title passed in, so the header never goes blank when the
                    // server omits it. editTitle is also reset here, which discards unsaved text
                    // in the rename dialog.
                    groupTitle = g?.title ?: title
                    editTitle = groupTitle
                    premiumActive = g?.premiumActive == true
                    inviteToken = g?.inviteToken
                    publicSlug = g?.publicSlug
                    editSlug = g?.publicSlug ?: ""
                    myRole = g?.myRole
                    members = g?.members.orEmpty()
                    // The server count comes first because the members list may be partial or
                    // empty, for example when members are hidden. The list size is only a
                    // fallback.
                    memberCount = g?.memberCount ?: members.size
                    channelMode = g?.channelMode == true
                    hideMembers = g?.hideMembers == true
                    groupAvatarUrl = g?.avatarUrl
                } else {
                    error = "Не удалось загрузить группу"
                }
            } catch (e: Exception) {
                error = e.localizedMessage
            } finally {
                loading = false
            }
        }
    }

    // Keyed on both values, so a different conversation or a new token triggers a fresh load.
    LaunchedEffect(conversationId, authToken) {
        load()
    }

    // An exact string match. A null role before the first load, or any other value, means no admin
    // controls.
    val isAdmin = myRole == "admin"

    // Avatar upload. Every failure, including an unreadable file, is swallowed by runCatching, and
    // the old avatar stays.
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri ->
            if (uri == null) return@rememberLauncherForActivityResult
            scope.launch {
                runCatching {
                    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: throw IllegalStateException("Не удалось прочитать файл")
                    // The resolver may not know the type, so the upload is labelled image/jpeg.
                    val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
                    // Only the file name extension is derived from the type. Any type not listed
                    // gets ".jpg", but it is still sent with its own MIME type, e.g. "image/heic"
                    // goes as group_avatar.jpg with Content-Type image/heic.
                    val ext = when (mimeType.lowercase()) {
                        "image/png" -> "png"
                        "image/webp" -> "webp"
                        "image/gif" -> "gif"
                        else -> "jpg"
                    }
                    // If the type string cannot be parsed, this yields null and the part has no
                    // content type.
                    val requestBody = bytes.toRequestBody(mimeType.toMediaTypeOrNull())
                    val body = MultipartBody.Part.createFormData(
                        "avatar",
                        "group_avatar.$ext",
                        requestBody
                    )
                    RetrofitInstance.apiService.uploadGroupAvatar(authHeader(authToken), conversationId, body)
                }.onSuccess { resp ->
                    // Only the avatar changes; the rest of the screen keeps its state
                    resp.body()?.avatarUrl?.let { groupAvatarUrl = it }
                }
            }
        }
    )

    Column(
        modifier = Modifier.fillMaxSize().background(extra.scaffold),
    ) {
        RowTopBar("Группа", onBackClick)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        ) {
            // The spinner also covers the later reloads triggered by toggles and member actions,
            // not just the first load.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = colors.primary,
                )
            } else {
                // Shown above the content rather than instead of it, so stale or default values
                // stay visible under the message.
                error?.let { Text(it, color = colors.error) }

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    UserAvatar(
                        name = groupTitle,
                        avatarPath = groupAvatarUrl,
                        authToken = authToken,
                        modifier = Modifier
                            .size(72.dp)
                            .then(
                                if (isAdmin) Modifier.clickable {
                                    imagePickerLauncher.launch(
                                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                                    )
                                } else Modifier
                            )
                    )
                    Column(modifier = Modifier.padding(start = 14.dp)) {
                        Text(groupTitle, color = colors.onSurface, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        // Uses memberCount, which can differ from the number of rows listed below.
                        Text("$memberCount участников", color = extra.muted, fontSize = 13.sp)
                        if (channelMode) Text("Режим канала", color = AccentPurple, fontSize = 12.sp)
                    }
                }

                Spacer(Modifier.height(16.dp))

                // The media section exists only when the caller supplies a handler.
                onSharedMediaClick?.let { openMedia ->
                    ProfileSectionTitle("Медиа")
                    ProfileSectionGroup {
                        SettingsNavRow(icon = Icons.Default.Photo, title = "Вчерашние и старые", subtitle = "Картинки и видео из переписки", onClick = openMedia)
                    }
                    Spacer(Modifier.height(12.dp))
                }

                if (isAdmin) {
                    ProfileSectionTitle("Управление")
                    ProfileSectionGroup {
                        SettingsActionRow(icon = Icons.Default.Edit, title = "Переименовать группу", onClick = { showRenameDialog = true })
                        SettingsActionRow(icon = Icons.Default.Link, title = "Изменить invite-токен", onClick = { showInviteTokenDialog = true })
                        // Resets the field to the saved slug and clears the last error on every
                        // open, so cancelled edits do not carry over.
                        SettingsActionRow(icon = Icons.Default.Settings, title = "Публичная ссылка rlg/...", onClick = { editSlug = publicSlug ?: ""; slugError = null; showSlugDialog = true })
                    }
                    Spacer(Modifier.height(12.dp))
                    ProfileSectionTitle("Premium-настройки")
                    ProfileSectionGroup {
                        // The switch shows server state, not the tapped value. The result of the
                        // call is ignored, and the switch moves only after load() returns the new
                        // value.
                        SettingsToggleRow(
                            icon = Icons.Default.Lock,
                            title = "Публичная группа",
                            subtitle = if (premiumActive) "Все сообщения, писать могут только admin" else "Доступно с Premium",
                            checked = channelMode,
                            onCheckedChange = { value -> scope.launch { runCatching { RetrofitInstance.apiService.setGroupChannelMode(authHeader(authToken), conversationId, GroupActionRequestDto("channel_mode", value)).body() }; load() } }
                        )
                        SettingsToggleRow(
                            icon = Icons.Default.Lock,
                            title = "Скрыть участников",
                            subtitle = if (premiumActive) "Кроме admin" else "Доступно с Premium",
                            checked = hideMembers,
                            onCheckedChange = { value -> scope.launch { runCatching { RetrofitInstance.apiService.setGroupHideMembers(authHeader(authToken), conversationId, GroupActionRequestDto("hide_members", value)).body() }; load() } }
                        )
                        // Failures are ignored, and the reload runs either way.
                        SettingsActionRow(
                            title = "Удалить сообщения участника",
                            subtitle = if (premiumActive) "Последние 100 сообщений" else "Доступно с Premium",
                            onClick = {
                                scope.launch {
                                    runCatching {
                                        RetrofitInstance.apiService.deleteUserMessages(authHeader(authToken), conversationId)
                                    }
                                    load()
                                }
                            }
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                }

                // Admins always see the list. Other users see it only when hideMembers is off.
                if (hideMembers && !isAdmin) {
                    Text("Список участников скрыт", modifier = Modifier.padding(vertical = 8.dp), color = extra.muted)
                } else {
                    ProfileSectionTitle("Участники")
                    ProfileSectionGroup {
                        // No row is skipped, so an admin's own entry also gets the management
                        // buttons.
                        members.forEach { member ->
                            GroupMemberRow(
                                authToken = authToken,
                                member = member,
                                canManage = isAdmin,
                                onPromote = {
                                    scope.launch {
                                        runCatching {
                                            RetrofitInstance.apiService.setGroupMemberRole(
                                                authHeader(authToken),
                                                conversationId,
                                                GroupActionRequestDto("set_member_role", targetUserId = member.id, role = "admin")
                                            )
                                        }
                                        load()
                                    }
                                },
                                onDemote = {
                                    scope.launch {
                                        runCatching {
                                            RetrofitInstance.apiService.setGroupMemberRole(
                                                authHeader(authToken),
                                                conversationId,
                                                GroupActionRequestDto("set_member_role", targetUserId = member.id, role = "member")
                                            )
                                        }
                                        load()
                                    }
                                },
                                onRemove = {
                                    scope.launch {
                                        runCatching {
                                            RetrofitInstance.apiService.removeGroupMember(
                                                authHeader(authToken),
                                                conversationId,
                                                GroupActionRequestDto("remove_member", targetUserId = member.id)
                                            )
                                        }
                                        load()
                                    }
                                }
                            )
                        }
                    }
                }
                // Invite details are shown to admins only, and only if at least one of the two
                // values is non-blank.
                if (isAdmin) {
                    if (!inviteToken.isNullOrBlank() || !publicSlug.isNullOrBlank()) {
                        Spacer(Modifier.height(12.dp))
                        ProfileSectionTitle("Приглашение")
                        ProfileSectionGroup {
                            if (!inviteToken.isNullOrBlank()) {
                                // The !! calls rely on the enclosing isNullOrBlank check. Both
                                // read the current state when the row is built or clicked.
                                SettingsActionRow(icon = Icons.Default.Link, title = "Invite-токен", subtitle = inviteToken!!, onClick = {
                                    val clip = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                                    clip.setPrimaryClip(android.content.ClipData.newPlainText("invite_token", inviteToken!!))
                                    Toast.makeText(context, "Invite-токен скопирован", Toast.LENGTH_SHORT).show()
                                })
                            }
                            if (!publicSlug.isNullOrBlank()) {
                                // The row shows the short "rlg/" form, but the clipboard gets the
                                // full URL built from the same slug.
                                SettingsActionRow(icon = Icons.Default.Link, title = "Публичная ссылка", subtitle = "rlg/$publicSlug", onClick = {
                                    val url = "https://groups.example/$publicSlug"
                                    val clip = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                                    clip.setPrimaryClip(android.content.ClipData.newPlainText("public_url", url))
                                    Toast.makeText(context, "Ссылка скопирована", Toast.LENGTH_SHORT).show()
                                })
                            }
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))
                if (isAdmin) {
                    Button(
                        onClick = { showDeleteConfirm = true },
                        colors = ButtonDefaults.buttonColors(containerColor = colors.error),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Удалить группу") }
                } else {
                    // For non-admins, "delete" removes the group only for this user. The second
                    // call runs even if the first fails, and onDeleted runs regardless of either
                    // outcome.
                    TextButton(onClick = {
                        scope.launch {
                            runCatching { RetrofitInstance.apiService.clearForMe(authHeader(authToken), conversationId) }
                            runCatching { RetrofitInstance.apiService.addConversationRemovedUser(authHeader(authToken), conversationId, AddRemovedUserRequestDto(currentUserId)) }
                            onDeleted()
                        }
                    }) { Text("Удалить группу", color = colors.error) }
                }
            }
        }
    }

    // While a save is in flight, slugSaving blocks dismissal and both buttons, so the dialog
    // cannot close mid-request.
    if (showSlugDialog) {
        AlertDialog(
            onDismissRequest = { if (!slugSaving) showSlugDialog = false },
            confirmButton = {
                TextButton(
                    enabled = !slugSaving,
                    onClick = {
                        scope.launch {
                            slugSaving = true
                            slugError = null
                            // onSuccess means only that no exception was thrown. An HTTP error
                            // response still closes the dialog and reloads, and only thrown errors
                            // reach slugError.
                            runCatching { RetrofitInstance.apiService.setGroupPublicSlug(authHeader(authToken), conversationId, GroupActionRequestDto("public_slug", slug = editSlug)) }
                                .onSuccess { showSlugDialog = false; load() }
                                .onFailure { e -> slugError = e.localizedMessage }
                            // Reset on both paths. If this line is skipped, the dialog stays
                            // locked.
                            slugSaving = false
                        }
                    }
                ) { Text("Сохранить") }
            },
            dismissButton = { TextButton(enabled = !slugSaving, onClick = { showSlugDialog = false }) { Text("Отмена") } },
            title = { Text("Публичная ссылка") },
            text = {
                Column {
                    OutlinedTextField(value = editSlug, onValueChange = { editSlug = it }, label = { Text("rlg/slug") }, singleLine = true)
                    slugError?.let { Text(it, color = colors.error, fontSize = 12.sp) }
                }
            }
        )
    }

    if (showRenameDialog) {
        AlertDialog(
            onDismissRequest = { showRenameDialog = false },
            confirmButton = { TextButton(onClick = { scope.launch { runCatching { RetrofitInstance.apiService.updateGroup(authHeader(authToken), conversationId, GroupUpdateRequestDto(title = editTitle)) }; showRenameDialog = false; load() } }) { Text("Сохранить") } },
            dismissButton = { TextButton(onClick = { showRenameDialog = false }) { Text("Отмена") } },
            title = { Text("Переименовать группу") },
            text = { OutlinedTextField(value = editTitle, onValueChange = { editTitle = it }, label = { Text("Название") }, singleLine = true) }
        )
    }

    // editInviteToken is never prefilled from inviteToken. It starts empty and keeps whatever was
    // last typed.
    if (showInviteTokenDialog) {
        AlertDialog(
            onDismissRequest = { showInviteTokenDialog = false },
            confirmButton = { TextButton(onClick = { scope.launch { runCatching { RetrofitInstance.apiService.setGroupInviteToken(authHeader(authToken), conversationId, GroupActionRequestDto("invite_token", token = editInviteToken)) }; showInviteTokenDialog = false; load() } }) { Text("Сохранить") } },
            dismissButton = { TextButton(onClick = { showInviteTokenDialog = false }) { Text("Отмена") } },
            title = { Text("Изменить invite-токен") },
            text = { OutlinedTextField(value = editInviteToken, onValueChange = { editInviteToken = it }, label = { Text("Invite-токен") }, singleLine = true) }
        )
    }

    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm = false
                    scope.launch {
                        runCatching { RetrofitInstance.apiService.deleteGroup(authHeader(authToken), conversationId) }
                        onDeleted()
                    }
                }) { Text("Удалить группу", color = colors.error) }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm = false }) { Text("Отмена") } },
            title = { Text("Удалить группу") },
            text = { Text("Удалить группу безвозвратно?") }
        )
    }
}

/**
 * One member row. A null name shows as "ID <id>". With canManage, non-admins get promote and
 * remove, admins get only demote, and without canManage there are no buttons.
 */
@Composable
private fun GroupMemberRow(
    authToken: String,
    member: GroupMemberDto,
    canManage: Boolean,
    onPromote: () -> Unit,
    onDemote: () -> Unit,
    onRemove: () -> Unit
) {
    val extra = RLGramTheme.extra
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            UserAvatar(
                name = member.name.orEmpty(),
                avatarPath = member.avatarUrl,
                authToken = authToken,
                modifier = Modifier
            )
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f, fill = false)) {
                Text(member.name ?: "ID ${member.id}", color = MaterialTheme.colorScheme.onSurface)
                // The status is shown as-is, with a green dot appended only when the member is
                // online.
                Text("${member.status} ${if (member.isOnline) "🟢" else ""}", color = extra.muted, fontSize = 12.sp)
            }
            if (member.role == "admin") {
                Spacer(Modifier.width(6.dp))
                Text("admin", color = AccentPurple, fontSize = 11.sp)
            }
        }
        if (canManage && member.role != "admin") {
            Row {
                TextButton(onClick = onPromote) { Text("admin") }
                TextButton(onClick = onRemove) { Text("x") }
            }
        } else if (canManage && member.role == "admin") {
            TextButton(onClick = onDemote) { Text("↓") }
        }
    }
}
