/*
 * Renders the info and settings screen for one group conversation and sends each admin or member
 * action to suspend helpers that take the screen's MutableState objects. On entry, and whenever
 * the conversation id or token changes, loadGroupInfo is handed those states, and the UI reads
 * them through delegated vars, so whatever a helper writes recomposes the header, sections and
 * dialogs. The role held in myRoleState decides which sections exist: only "admin" gets management
 * rows, premium toggles, invite details, the avatar picker and a confirmed delete, while any other
 * role gets a one-tap leave. Most actions run in the composition's coroutine scope inside
 * runCatching, and the helpers named ...AndReload receive the same state set as load.
 * GroupMemberRow draws one member and offers promote, demote or remove callbacks chosen by the
 * member's role and the caller's canManage flag.
 */
@file:JvmName("GroupInfoScreenFile")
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
import androidx.compose.material.icons.filled.Add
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
import com.example.rlgram.ui.SettingsActionRow
import com.example.rlgram.ui.SettingsNavRow
import com.example.rlgram.ui.SettingsToggleRow
import com.example.rlgram.ui.UserAvatar
import com.example.rlgram.ui.theme.AccentPurple
import com.example.rlgram.ui.theme.RLGramTheme
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * title seeds both the shown title and the rename field until a helper writes new values.
 * onDeleted falls back to onBackClick. A null onSharedMediaClick drops the media section, and a
 * null onMemberClick leaves member rows not clickable. currentUserId defaults to 0.
 */
@Composable
fun GroupInfoScreen(
    authToken: String,
    conversationId: Int,
    title: String,
    currentUserId: Int = 0,
    onBackClick: () -> Unit,
    onDeleted: () -> Unit = onBackClick,
    onSharedMediaClick: (() -> Unit)? = null,
    onMemberClick: ((Int) -> Unit)? = null,
) {
    val context = LocalContext.current
    // The scope belongs to this composition, so coroutines launched from the buttons are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val colors = MaterialTheme.colorScheme
    val extra = RLGramTheme.extra

    // The states are held as objects, since the load and action helpers write them.
    val loadingState = remember { mutableStateOf(true) }
    // Error text is drawn above the header next to the loaded content, not in place of it. It
    // stays hidden while loading is true.
    val errorState = remember { mutableStateOf<String?>(null) }
    val premiumActiveState = remember { mutableStateOf(false) }
    val groupTitleState = remember { mutableStateOf(title) }
    val editTitleState = remember { mutableStateOf(title) }
    val inviteTokenState = remember { mutableStateOf<String?>(null) }
    val publicSlugState = remember { mutableStateOf<String?>(null) }
    val editSlugState = remember { mutableStateOf("") }
    // The empty starting role means isAdmin is false, and admin controls stay hidden until a
    // helper writes "admin" here.
    val myRoleState = remember { mutableStateOf("") }
    val membersState = remember { mutableStateOf<List<GroupMemberDto>>(emptyList()) }
    val memberCountState = remember { mutableStateOf(0) }
    val channelModeState = remember { mutableStateOf(false) }
    val hideMembersState = remember { mutableStateOf(false) }
    val groupAvatarUrlState = remember { mutableStateOf<String?>(null) }
    val showSlugDialogState = remember { mutableStateOf(false) }
    val slugErrorState = remember { mutableStateOf<String?>(null) }
    val slugSavingState = remember { mutableStateOf(false) }
    // This is kept as a bare MutableState and read through .value in the add dialog. Nothing here
    // clears it, so reopening the dialog shows the last typed tag.
    val addMemberTag = remember { mutableStateOf("") }
    // These delegated vars read and write the same objects passed to the helpers, so a write from
    // either side is seen by both.
    var loading by loadingState
    var error by errorState
    var premiumActive by premiumActiveState
    var groupTitle by groupTitleState
    var editTitle by editTitleState
    var inviteToken by inviteTokenState
    var publicSlug by publicSlugState
    var editSlug by editSlugState
    var myRole by myRoleState
    var members by membersState
    var memberCount by memberCountState
    var channelMode by channelModeState
    var hideMembers by hideMembersState
    var groupAvatarUrl by groupAvatarUrlState
    // The rename, add-member and delete-confirm flags are local only. No helper receives them, so
    // only this composable opens or closes those dialogs.
    var showRenameDialog by remember { mutableStateOf(false) }
    var showAddMemberDialog by remember { mutableStateOf(false) }
    var showSlugDialog by showSlugDialogState
    var slugError by slugErrorState
    var slugSaving by slugSavingState
    var showDeleteConfirm by remember { mutableStateOf(false) }

    // load is rebuilt on each recomposition but captures the same remembered states. It passes the
    // original title parameter, not the current groupTitle.
    fun load() = loadGroupInfo(
        scope, authToken, conversationId, title, loadingState, errorState, premiumActiveState, groupTitleState,
        editTitleState, inviteTokenState, publicSlugState, editSlugState, myRoleState, membersState,
        memberCountState, channelModeState, hideMembersState, groupAvatarUrlState,
    )

    // Keyed on both values, so the first composition loads once and a new conversation or token
    // cancels the running effect and loads again.
    LaunchedEffect(conversationId, authToken) {
        load()
    }

    // Derived on every recomposition from the loaded role, so a role change written by any helper
    // flips every admin-only section at once.
    val isAdmin = myRole == "admin"

    // Avatar upload: the picked image goes up as the group's avatar, and on failure the old
    // avatar stays.
    val imagePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        onAvatarPicked(scope, context, authToken, conversationId, groupAvatarUrlState, uri)
    }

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
            // loading starts true, so the first frame is the spinner alone, and the rest of the
            // body appears only once a helper sets loading to false.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = colors.primary,
                )
            } else {
                error?.let { Text(it, color = colors.error) }

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The avatar is tappable only for admins. A non-admin gets the plain Modifier
                    // and no picker.
                    UserAvatar(
                        username = groupTitle,
                        avatarUrl = groupAvatarUrl,
                        authToken = authToken,
                        modifier = Modifier
                            .size(72.dp)
                            .then(
                                if (isAdmin) Modifier.clickable { launchImagePicker(imagePickerLauncher) } else Modifier
                            )
                    )
                    Column(modifier = Modifier.padding(start = 14.dp)) {
                        Text(groupTitle, color = colors.onSurface, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        // The count comes from memberCountState, not members.size, so it still
                        // shows a number when the member list is hidden.
                        Text("$memberCount участников", color = extra.muted, fontSize = 13.sp)
                        if (channelMode) Text("Режим канала", color = AccentPurple, fontSize = 12.sp)
                    }
                }

                Spacer(Modifier.height(16.dp))

                // The media section exists only when a callback was given. The callback itself is
                // used as the row's click handler.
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
                        SettingsActionRow(icon = Icons.Default.Add, title = "Добавить участника", onClick = { showAddMemberDialog = true })
                        SettingsActionRow(icon = Icons.Default.Link, title = "Новый invite-токен", onClick = {
                            scope.launch {
                                runCatching {
                                    // A fresh mutableStateOf(false) is built for the last argument
                                    // on each tap, so nothing on this screen observes it. Failures
                                    // are dropped by runCatching unless the helper writes
                                    // errorState.
                                    regenerateInviteAndReload(authToken, conversationId, scope, title, loadingState, errorState, premiumActiveState, groupTitleState, editTitleState, inviteTokenState, publicSlugState, editSlugState, myRoleState, membersState, memberCountState, channelModeState, hideMembersState, groupAvatarUrlState, mutableStateOf(false))
                                }
                            }
                        })
                        // The slug field is refilled from the loaded slug, or empty when there is
                        // none, and any old slug error is cleared each time the dialog opens.
                        SettingsActionRow(icon = Icons.Default.Settings, title = "Публичная ссылка rlg/...", onClick = { editSlug = publicSlug ?: ""; slugError = null; showSlugDialog = true })
                    }
                    Spacer(Modifier.height(12.dp))
                    ProfileSectionTitle("Premium-настройки")
                    ProfileSectionGroup {
                        // The switch shows server state, not the tapped value; it moves only after
                        // the reload returns the new value.
                        SettingsToggleRow(
                            icon = Icons.Default.Lock,
                            title = "Публичная группа",
                            subtitle = if (premiumActive) "Все сообщения, писать могут только admin" else "Доступно с Premium",
                            checked = channelMode,
                            onCheckedChange = { value -> scope.launch { runCatching { updateGroupSettingsAndReload(authToken, conversationId, value, scope, title, loadingState, errorState, premiumActiveState, groupTitleState, editTitleState, inviteTokenState, publicSlugState, editSlugState, myRoleState, membersState, memberCountState, channelModeState, hideMembersState, groupAvatarUrlState) } } }
                        )
                        // The hide-members switch works like the public-group switch but goes
                        // through updateGroupSettingsSecondAndReload. Both switches stay enabled
                        // whatever premiumActive is; only their subtitle changes.
                        SettingsToggleRow(
                            icon = Icons.Default.Lock,
                            title = "Скрыть участников",
                            subtitle = if (premiumActive) "Кроме admin" else "Доступно с Premium",
                            checked = hideMembers,
                            onCheckedChange = { value -> scope.launch { runCatching { updateGroupSettingsSecondAndReload(authToken, conversationId, value, scope, title, loadingState, errorState, premiumActiveState, groupTitleState, editTitleState, inviteTokenState, publicSlugState, editSlugState, myRoleState, membersState, memberCountState, channelModeState, hideMembersState, groupAvatarUrlState) } } }
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                }

                // Only a non-admin is blocked from the list. An admin sees members even with
                // hideMembers on.
                if (hideMembers && !isAdmin) {
                    Text("Список участников скрыт", modifier = Modifier.padding(vertical = 8.dp), color = extra.muted)
                } else {
                    ProfileSectionTitle("Участники")
                    // canManage drops buttons only for the row whose id equals currentUserId. With
                    // the default currentUserId of 0, no real member's row is excluded.
                    ProfileSectionGroup {
                        // The admin's own row gets no management buttons. A group has one admin:
                        // "admin" hands the role over, "x" removes the member.
                        members.forEach { member ->
                            GroupMemberRow(
                                authToken = authToken,
                                member = member,
                                canManage = isAdmin && member.id != currentUserId,
                                onPromote = {
                                    scope.launch {
                                        runCatching {
                                            // The whole member object is passed, not just its id.
                                            // runCatching drops any failure, so a refused transfer
                                            // shows only what the helper writes to errorState.
                                            transferAdminAndReload(authToken, conversationId, member, scope, title, loadingState, errorState, premiumActiveState, groupTitleState, editTitleState, inviteTokenState, publicSlugState, editSlugState, myRoleState, membersState, memberCountState, channelModeState, hideMembersState, groupAvatarUrlState)
                                        }
                                    }
                                },
                                onDemote = {},
                                onRemove = {
                                    scope.launch {
                                        runCatching {
                                            // Removal uses the member captured by this forEach
                                            // pass, so the lambda still targets the right person
                                            // after the list reloads and recomposes.
                                            removeMemberAndReload(authToken, conversationId, member, scope, title, loadingState, errorState, premiumActiveState, groupTitleState, editTitleState, inviteTokenState, publicSlugState, editSlugState, myRoleState, membersState, memberCountState, channelModeState, hideMembersState, groupAvatarUrlState)
                                        }
                                    }
                                },
                                onClick = onMemberClick?.let { open -> { open(member.id) } },
                            )
                        }
                    }
                }
                // The invitation section needs admin rights and at least one non-blank value. A
                // blank or null token and slug together hide the whole section.
                if (isAdmin) {
                    if (!inviteToken.isNullOrBlank() || !publicSlug.isNullOrBlank()) {
                        Spacer(Modifier.height(12.dp))
                        ProfileSectionTitle("Приглашение")
                        ProfileSectionGroup {
                            if (!inviteToken.isNullOrBlank()) {
                                // The !! cannot fail here because the enclosing check proved
                                // inviteToken non-blank in the same composition. The click
                                // re-reads the state when tapped.
                                SettingsActionRow(icon = Icons.Default.Link, title = "Invite-токен", subtitle = inviteToken!!, onClick = {
                                    val clip = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                                    clip.setPrimaryClip(android.content.ClipData.newPlainText("invite_token", inviteToken!!))
                                    Toast.makeText(context, "Invite-токен скопирован", Toast.LENGTH_SHORT).show()
                                })
                            }
                            if (!publicSlug.isNullOrBlank()) {
                                // The subtitle is built here as "rlg/" plus the slug, but the
                                // copied text comes from inviteLink with both the slug and token
                                // states, so the two need not match.
                                SettingsActionRow(icon = Icons.Default.Link, title = "Публичная ссылка", subtitle = "rlg/$publicSlug", onClick = {
                                    val url = inviteLink(publicSlugState, inviteTokenState)
                                    val clip = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                                    clip.setPrimaryClip(android.content.ClipData.newPlainText("public_url", url))
                                    Toast.makeText(context, "Ссылка скопирована", Toast.LENGTH_SHORT).show()
                                })
                            }
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))
                // Admins get a red button that only opens the confirm dialog. Everyone else gets a
                // text button that calls removeSelfAndDelete at once with no confirmation.
                if (isAdmin) {
                    Button(
                        onClick = { showDeleteConfirm = true },
                        colors = ButtonDefaults.buttonColors(containerColor = colors.error),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Удалить группу") }
                } else {
                    // For non-admins, "delete" leaves the group: this user is removed from it.
                    TextButton(onClick = {
                        scope.launch { runCatching { removeSelfAndDelete(currentUserId, authToken, conversationId, onDeleted) } }
                    }) { Text("Удалить группу", color = colors.error) }
                }
            }
        }
    }

    // While slugSaving is true, tapping outside and both buttons are blocked, so the dialog cannot
    // close in the middle of a save.
    if (showSlugDialog) {
        AlertDialog(
            onDismissRequest = { if (!slugSaving) showSlugDialog = false },
            confirmButton = {
                TextButton(
                    enabled = !slugSaving,
                    onClick = {
                        // A refusal keeps the dialog open with the server's text.
                        scope.launch {
                            // The helper gets the dialog's own saving, error, input and visibility
                            // states, so it decides itself whether the dialog closes. It also gets
                            // the reload states, though not editSlugState a second time.
                            saveGroupSlug(authToken, conversationId, slugSavingState, slugErrorState, editSlugState, showSlugDialogState, scope, title, loadingState, errorState, premiumActiveState, groupTitleState, editTitleState, inviteTokenState, publicSlugState, myRoleState, membersState, memberCountState, channelModeState, hideMembersState, groupAvatarUrlState)
                        }
                    }
                ) { Text("Сохранить") }
            },
            dismissButton = { TextButton(enabled = !slugSaving, onClick = { showSlugDialog = false }) { Text("Отмена") } },
            title = { Text("Публичная ссылка") },
            text = {
                Column {
                    // Typing writes straight into editSlugState, which saveGroupSlug reads when it
                    // sends.
                    OutlinedTextField(value = editSlug, onValueChange = { editSlug = it }, label = { Text("rlg/slug") }, singleLine = true)
                    slugError?.let { Text(it, color = colors.error, fontSize = 12.sp) }
                }
            }
        )
    }

    // The dialog closes before the request starts. renameGroup reads the typed name from
    // editTitleState, which is why that state is missing from the reload set it is given.
    if (showRenameDialog) {
        AlertDialog(
            onDismissRequest = { showRenameDialog = false },
            confirmButton = { TextButton(onClick = { showRenameDialog = false; scope.launch { runCatching { renameGroup(authToken, conversationId, editTitleState, scope, title, loadingState, errorState, premiumActiveState, groupTitleState, inviteTokenState, publicSlugState, editSlugState, myRoleState, membersState, memberCountState, channelModeState, hideMembersState, groupAvatarUrlState) } } }) { Text("Сохранить") } },
            dismissButton = { TextButton(onClick = { showRenameDialog = false }) { Text("Отмена") } },
            title = { Text("Переименовать группу") },
            text = { OutlinedTextField(value = editTitle, onValueChange = { editTitle = it }, label = { Text("Название") }, singleLine = true) }
        )
    }

    // A member is added by tag; the group key is then wrapped for them.
    if (showAddMemberDialog) {
        // The dialog closes first, and the helper gets the tag state object rather than a copied
        // string, so it reads the value present when it runs.
        AlertDialog(
            onDismissRequest = { showAddMemberDialog = false },
            confirmButton = { TextButton(onClick = { showAddMemberDialog = false; scope.launch { runCatching { addMemberAndReload(authToken, conversationId, addMemberTag, scope, title, loadingState, errorState, premiumActiveState, groupTitleState, editTitleState, inviteTokenState, publicSlugState, editSlugState, myRoleState, membersState, memberCountState, channelModeState, hideMembersState, groupAvatarUrlState) } } }) { Text("Добавить") } },
            dismissButton = { TextButton(onClick = { showAddMemberDialog = false }) { Text("Отмена") } },
            title = { Text("Добавить участника") },
            text = { OutlinedTextField(value = addMemberTag.value, onValueChange = { addMemberTag.value = it }, label = { Text("@тег") }, singleLine = true) }
        )
    }

    // The flag is cleared before the coroutine starts, so the dialog is gone by the time
    // deleteGroupAndNotify runs, and onDeleted is left to that helper.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm = false
                    scope.launch { runCatching { deleteGroupAndNotify(authToken, conversationId, onDeleted) } }
                }) { Text("Удалить группу", color = colors.error) }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm = false }) { Text("Отмена") } },
            title = { Text("Удалить группу") },
            text = { Text("Удалить группу безвозвратно?") }
        )
    }
}

/**
 * One member row. A missing nickname and login show as "ID <id>". With canManage, non-admins get promote and
 * remove, admins get only demote, and without canManage there are no buttons.
 */
@Composable
private fun GroupMemberRow(
    authToken: String,
    member: GroupMemberDto,
    canManage: Boolean,
    onPromote: () -> Unit,
    onDemote: () -> Unit,
    onRemove: () -> Unit,
    onClick: (() -> Unit)? = null,
) {
    val extra = RLGramTheme.extra
    // The row is clickable only when onClick is given. Padding is applied after clickable, so the
    // vertical padding is inside the touch area.
    Row(
        modifier = Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the identity part take all width the buttons leave, which pushes the
        // buttons to the right edge.
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            // The avatar name falls back from nickname to login to an empty string, while the text
            // label below falls back further to "ID <id>".
            UserAvatar(
                username = member.nickname ?: member.login.orEmpty(),
                avatarUrl = member.avatarUrl,
                authToken = authToken,
                modifier = Modifier
            )
            Spacer(Modifier.width(8.dp))
            // fill = false lets a long name shrink without taking the badge's space, so the
            // "admin" label after it stays visible.
            Column(modifier = Modifier.weight(1f, fill = false)) {
                Text(member.nickname ?: member.login ?: "ID ${member.id}", color = MaterialTheme.colorScheme.onSurface)
                member.tag?.let { Text("@$it", color = extra.muted, fontSize = 12.sp) }
            }
            // The badge depends only on the member's role, so it shows for viewers with or without
            // rights.
            if (member.role == "admin") {
                Spacer(Modifier.width(6.dp))
                Text("admin", color = AccentPurple, fontSize = 11.sp)
            }
        }
        // Only the literal role "admin" counts as admin. Any other value, including null, gets the
        // promote and remove buttons when canManage is true.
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
