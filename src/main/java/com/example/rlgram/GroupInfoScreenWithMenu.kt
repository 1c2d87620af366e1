/*
 * Shows a group's properties screen: a header with a local avatar and the name passed in, an
 * invite link row, an optional description card and an attachments row with a media count, under a
 * top bar with an edit button and an overflow menu. On entry it loads the group details for the
 * token and groupId pair and derives two values from them: whether the current user is the admin,
 * and which invite code to show. The admin flag decides whether the edit button, the invite code
 * field and the invite and delete menu items appear. Three dialogs (invite, edit and delete
 * confirmation) each depend on a remembered boolean. Each confirm button first clears its flag and
 * then launches the network call, so the result arrives after the dialog has closed. The
 * description lives only in this screen's remembered state.
 */
package com.example.rlgram

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.rlgram.network.GroupAddMembersRequest
import com.example.rlgram.network.GroupMemberDto
import com.example.rlgram.network.GroupRenameRequest
import com.example.rlgram.network.RetrofitClient
import androidx.compose.runtime.produceState
import kotlinx.coroutines.launch

/**
 * token is passed as the auth argument to every request. groupName is both displayed and compared
 * with the draft to decide whether to rename. avatarRes must be a drawable resource id. onBack
 * runs from the back arrow and after a successful delete, and onLeave runs from the non-admin menu
 * item.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupInfoScreen(
    token: String,
    groupId: Int,
    groupName: String,
    avatarRes: Int,
    onBack: () -> Unit,
    onMediaClick: () -> Unit,
    onLeave: () -> Unit = {}
) {
    // The colour scheme is read once per composition, and every colour on the screen comes from it
    // rather than from fixed values.
    val colorScheme = MaterialTheme.colorScheme
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so a
    // request still in flight at that point never reaches its follow-up state writes.
    val scope = rememberCoroutineScope()

    // Each menu item sets this back to false before acting, so the menu never stays open behind a
    // dialog.
    var showMenu by remember { mutableStateOf(false) }
    // This is set only by the admin's edit icon, after the drafts have been reset.
    var showEditDialog by remember { mutableStateOf(false) }
    // This is set only by the admin's delete menu item. The actual delete request waits for
    // confirmation in that dialog.
    var showConfirmDialog by remember { mutableStateOf(false) }
    var members by remember { mutableStateOf<List<GroupMemberDto>>(emptyList()) }

    // This starts empty and changes only when a save in the edit dialog finishes without throwing.
    // Because it is plain remembered state, it is empty again whenever the screen is composed
    // anew.
    var groupDescription by remember { mutableStateOf("") }
    // Every creator-only control reads this flag: the edit button, the invite-code field, the code
    // in the update request, and the choice between "delete" and "leave" in the menu. The group's
    // one admin is its creator, as the server reports it below.
    var isCreator by remember { mutableStateOf(false) }

    // Keyed on groupName, so a new name from the caller discards unsaved edits and starts from the
    // new name.
    var editedName by remember(groupName) { mutableStateOf(groupName) }
    // Keyed on groupDescription, so the draft is rebuilt whenever the description changes,
    // including after a successful save.
    var editedAbout by remember(groupDescription) { mutableStateOf(groupDescription) }

    // Only the admin's "Пригласить" menu item sets this to true.
    var showInviteDialog by remember { mutableStateOf(false) }
    // The query is remembered outside the dialog, so it survives closing and reopening the dialog
    // until a send clears it.
    var memberSearchQuery by remember { mutableStateOf("") }

    // The dialog exists in the tree only while the flag is true. Tapping outside it or pressing
    // back sets the flag to false through onDismissRequest.
    if (showInviteDialog) {
        // The dialog's text slot holds a single search field, and its confirm button sends
        // whatever is typed there.
        AlertDialog(
            onDismissRequest = { showInviteDialog = false },

            title = {
                Text(
                    "Участники",
                    fontSize = 25.sp,
                    color = colorScheme.onBackground,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
            },

            text = {
                OutlinedTextField(
                    value = memberSearchQuery,
                    onValueChange = { memberSearchQuery = it },
                    label = { Text("Поиск") },
                    singleLine = true
                )
            },

            confirmButton = {
                TextButton(
                    onClick = {
                        showInviteDialog = false
                        scope.launch {
                            // The dialog is already closed when this runs; the query is cleared
                            // only after the call returns without throwing, so after a failure the
                            // typed value is still there when the dialog is reopened.
                            try {
                                // The query is sent exactly as typed, untrimmed, as a one-element
                                // tag list. The response status is not checked, so any reply that
                                // does not throw clears the query.
                                RetrofitClient.api.addGroupMembers(token, groupId, GroupAddMembersRequest(tags = listOf(memberSearchQuery)))
                                // Clearing the query here also empties the field the next time the
                                // dialog opens.
                                memberSearchQuery = ""
                            } catch (e: Exception) {
                                // при ошибке введённое значение сохраняется
                            }
                        }
                    }
                ) {
                    // The confirm label uses the primary colour and the back label a muted one,
                    // which separates the two actions visually.
                    Text("Пригласить", color = colorScheme.primary)
                }
            },

            dismissButton = {
                TextButton(onClick = { showInviteDialog = false }) {
                    // Going back only closes the dialog. No request is sent and the typed query is
                    // kept.
                    Text("Назад", color = colorScheme.onSurfaceVariant)
                }
            },

            containerColor = colorScheme.surface
        )
    }

    // This stays empty until the details request succeeds. An empty value hides the invite link
    // row further down.
    var inviteCode by remember { mutableStateOf("") }
    // Keyed on inviteCode, so the draft restarts from the stored code whenever that code changes.
    var editedInviteCode by remember(inviteCode) { mutableStateOf(inviteCode) }

    var previewBitmap by remember { mutableStateOf<Bitmap?>(null) }

    // The server keeps the role and the invite code; it keeps no description, so that stays local.
    LaunchedEffect(token, groupId) {
        // runCatching, getOrNull and let together make this a silent no-op if the call throws, the
        // body is null or the conversation is missing. In that case isCreator stays false and
        // inviteCode stays empty, so the screen behaves as if the user is not the admin.
        runCatching { RetrofitClient.api.getGroupDetails(token, groupId).body()?.conversation }.getOrNull()?.let {
            // The role is compared exactly with "admin". Any other string, or a null role, gives
            // false.
            isCreator = it.myRole == "admin"
            // A null invite token becomes an empty string, and that hides the link row.
            inviteCode = it.inviteToken.orEmpty()
        }
    }

    // --- Диалог редактирования ---
    if (showEditDialog) {
        // The dialog edits three drafts: editedName, editedAbout and, for the admin,
        // editedInviteCode. Only the name and the description are used when saving.
        AlertDialog(
            onDismissRequest = { showEditDialog = false },
            title = {
                Text("Изменить группу", fontSize = 25.sp, color = colorScheme.onBackground)
            },
            text = {
                Column {
                    // Typing changes only the editedName draft. The displayed groupName is a
                    // parameter and stays the same until the caller passes a new one.
                    OutlinedTextField(
                        value = editedName,
                        onValueChange = { editedName = it },
                        label = { Text("Название группы") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(12.dp))
                    // The description field shows two to five lines, so a longer text scrolls
                    // inside the field.
                    OutlinedTextField(
                        value = editedAbout,
                        onValueChange = { editedAbout = it },
                        label = { Text("Описание") },
                        modifier = Modifier.fillMaxWidth(),
                        minLines = 2,
                        maxLines = 5
                    )

                    // Only the admin sees the invite code field.
                    if (isCreator) {
                        Spacer(Modifier.height(12.dp))
                        // Each change is uppercased before it is stored, so typing "ab1" stores
                        // "AB1".
                        OutlinedTextField(
                            value = editedInviteCode,
                            onValueChange = { editedInviteCode = it.uppercase() },
                            label = { Text("Код приглашения") },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true
                        )
                    }

                    if (previewBitmap != null) {
                        Spacer(Modifier.height(12.dp))
                        Image(
                            bitmap = previewBitmap!!.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier
                                .size(80.dp)
                                .clip(CircleShape)
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showEditDialog = false
                        scope.launch {
                            // The rename request is sent only when the draft differs from
                            // groupName, so an unchanged name saves just the description locally.
                            // The rename response status is not inspected.
                            try {
                                // The server keeps only the title, sent when it was edited; the
                                // description stays on this screen.
                                if (editedName != groupName) RetrofitClient.api.renameGroup(token, groupId, GroupRenameRequest(editedName))

                                // This runs only if updateGroup did not throw. groupName is a
                                // parameter, so only the description can be refreshed here.
                                // Changing groupDescription also re-keys editedAbout's remember,
                                // which starts again from the new value.
                                groupDescription = editedAbout
                            } catch (e: Exception) {
                                // при ошибке прежние значения остаются
                            }
                        }
                    }
                ) { Text("ПРИМЕНИТЬ", color = colorScheme.primary) }
            },
            dismissButton = {
                TextButton(onClick = { showEditDialog = false }) {
                    // Cancelling only closes the dialog. The drafts keep their values until the
                    // edit icon resets them.
                    Text("ОТМЕНА", color = colorScheme.onSurfaceVariant)
                }
            },
            containerColor = colorScheme.surface
        )
    }

    // --- Диалог подтверждения удаления ---
    if (showConfirmDialog) {
        // This dialog is the only path to the delete request. The dismiss button and
        // onDismissRequest both close it without sending anything.
        AlertDialog(
            onDismissRequest = { showConfirmDialog = false },
            title = { Text("Подтверждение") },
            text = { Text("Вы действительно хотите удалить группу?") },

            confirmButton = {
                TextButton(
                    onClick = {
                        showConfirmDialog = false
                        scope.launch {
                            try {
                                // The delete request runs only after the dialog has already been
                                // hidden by the line above the launch.
                                val resp = RetrofitClient.api.deleteGroup(token, groupId)
                                // The screen closes only on success; any other status, like an
                                // exception, leaves it open with no message.
                                if (resp.isSuccessful) {
                                    // onBack is called from the coroutine after a 2xx reply. The
                                    // caller is expected to navigate away, because the screen does
                                    // not clear its own state.
                                    onBack()
                                }
                            } catch (e: Exception) {
                                // при ошибке экран остаётся открытым
                            }
                        }
                    }
                ) {
                    // The error colour marks this as the destructive choice, unlike the neutral
                    // "Нет" button.
                    Text(
                        "Удалить",
                        color = colorScheme.error
                    )
                }
            },

            dismissButton = {
                TextButton(onClick = { showConfirmDialog = false }) {
                    // "Нет" closes the dialog and sends no request.
                    Text("Нет")
                }
            },

            containerColor = colorScheme.surface
        )
    }

    // The content column applies the Scaffold's inner padding first, so it starts below the top
    // app bar.
    Scaffold(
        containerColor = colorScheme.background,

        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "Свойства группы",
                        color = colorScheme.onBackground,
                        fontSize = 20.sp
                    )
                },
                navigationIcon = {
                    IconButton(onClick = { onBack() }) {
                        // The back arrow calls onBack directly, with no confirmation and no check
                        // for pending requests.
                        Icon(
                            Icons.Default.ArrowBack,
                            contentDescription = "Back",
                            tint = colorScheme.onBackground
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = colorScheme.background,
                    titleContentColor = colorScheme.onBackground
                ),
                actions = {
                    if (isCreator) {

                        // The edit fields are reset to the current values and the preview is
                        // cleared before opening, so edits from a cancelled session do not carry
                        // over. editedInviteCode is not reset here; it follows inviteCode only
                        // through its remember key.
                        IconButton(
                            onClick = {
                                editedName = groupName
                                editedAbout = groupDescription
                                previewBitmap = null
                                showEditDialog = true
                            }
                        ) {
                            // The edit icon uses the primary tint, while the menu and back icons
                            // use onBackground.
                            Icon(
                                Icons.Default.Edit,
                                contentDescription = "Edit",
                                tint = colorScheme.primary
                            )
                        }
                    }

                    Box {
                        // The icon and the DropdownMenu share this Box, so the menu is placed
                        // relative to the icon that opens it.
                        IconButton(onClick = { showMenu = true }) {
                            Icon(
                                Icons.Default.MoreVert,
                                contentDescription = "Menu",
                                tint = colorScheme.onBackground
                            )
                        }

                        // The menu's contents depend on isCreator, which is false until the
                        // details load. Before that, every user sees only "Покинуть".
                        DropdownMenu(
                            expanded = showMenu,
                            onDismissRequest = { showMenu = false }
                        ) {
                            // Creators get "invite", which opens the invite dialog (adding members
                            // is the admin's), and "delete", which goes through the confirmation dialog.
                            // Everyone else gets "leave", which calls onLeave directly with no
                            // confirmation. By default onLeave does nothing.
                            if (isCreator) {

                                // The invite item closes the menu and opens the member dialog.
                                DropdownMenuItem(
                                    text = { Text("Пригласить") },
                                    onClick = {
                                        showMenu = false
                                        showInviteDialog = true
                                    }
                                )
                                // The delete item closes the menu and opens the confirmation
                                // dialog rather than deleting directly.
                                DropdownMenuItem(
                                    text = { Text("Удалить") },
                                    onClick = {
                                        showMenu = false
                                        showConfirmDialog = true
                                    }
                                )
                            } else {
                                // The leave item closes the menu and then calls onLeave, which
                                // does nothing unless the caller supplies an action.
                                DropdownMenuItem(
                                    text = { Text("Покинуть") },
                                    onClick = {
                                        showMenu = false
                                        onLeave()
                                    }
                                )
                            }
                        }
                    }
                }
            )
        }
    ) { inner ->

        Column(
            Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 16.dp),

            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // --- Шапка ---
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The avatar is a local drawable chosen by the caller, clipped to a 90dp circle.
                // No server avatar is loaded here.
                Image(
                    painter = painterResource(id = avatarRes),
                    contentDescription = null,
                    modifier = Modifier
                        .size(90.dp)
                        .clip(CircleShape)
                )

                // This 12dp gap separates the avatar from the name, and the 32dp spacers separate
                // the sections that follow.
                Spacer(Modifier.height(12.dp))

                // The name shown is always the groupName parameter, so a successful rename appears
                // here only after the caller passes the new name.
                Text(
                    groupName,
                    fontSize = 22.sp,
                    color = colorScheme.onBackground
                )
            }

            // A fixed gap under the header comes before the sections, which are conditional.
            Spacer(Modifier.height(32.dp))

            // --- Ссылка ---
            if (inviteCode.isNotEmpty()) {

                // The invite row appears only when an invite code is present, and the link is cut
                // to one line with an ellipsis.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(colorScheme.surface, CircleShape)
                        .padding(horizontal = 16.dp, vertical = 12.dp),

                    verticalAlignment = Alignment.CenterVertically
                ) {

                    // weight(1f) gives the label all the leftover width and pushes the link text
                    // to the row's end.
                    Text(
                        "Ссылка-приглашение",
                        color = colorScheme.onSurface,
                        modifier = Modifier.weight(1f)
                    )

                    // A fresh null slug state is passed, so inviteLink always falls back to
                    // inviteCode. With code "AB12", for example, the text is the API base without
                    // its trailing slash, followed by "/g/AB12".
                    Text(
                        inviteLink(mutableStateOf(null), mutableStateOf(inviteCode)),
                        color = colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                // This spacer sits inside the if, so no gap is left when the link row is hidden.
                Spacer(Modifier.height(32.dp))
            }

            // --- О группе ---
            if (groupDescription.isNotEmpty()) {

                // The "about" card is hidden while the description is empty.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(colorScheme.surface, RoundedCornerShape(16.dp))
                        .padding(16.dp)
                ) {

                    // The heading and the body of the about card both use onSurface to match the
                    // surface background.
                    Text(
                        "О группе",
                        fontSize = 18.sp,
                        color = colorScheme.onSurface
                    )

                    Spacer(Modifier.height(8.dp))

                    // The description is shown in full, with no line limit, so a long text makes
                    // the scrollable column taller.
                    Text(
                        groupDescription,
                        fontSize = 15.sp,
                        color = colorScheme.onSurface
                    )
                }

                // This spacer is part of the conditional block, like the one after the link row.
                Spacer(Modifier.height(32.dp))
            }

            // --- Вложения ---

            Column(
                Modifier
                    .fillMaxWidth()
                    .background(colorScheme.surface, RoundedCornerShape(16.dp))
                    .padding(16.dp)
            ) {

                // The attachments card is always shown, even when the media count is 0.
                Text(
                    "Вложения",
                    fontSize = 18.sp,
                    color = colorScheme.onSurface
                )

                // A 10dp gap separates the card heading from its clickable row.
                Spacer(Modifier.height(10.dp))

                // clickable comes before padding, so the vertical padding is part of the touch
                // area.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onMediaClick() }
                        .padding(vertical = 4.dp),

                    verticalAlignment = Alignment.CenterVertically
                ) {

                    // The icon is decorative (contentDescription is null), and the row's text
                    // carries the meaning.
                    Icon(
                        imageVector = Icons.Default.Image,
                        contentDescription = null,
                        tint = colorScheme.primary,
                        modifier = Modifier.size(30.dp)
                    )

                    // A fixed 12dp gap keeps the icon apart from the label.
                    Spacer(modifier = Modifier.width(12.dp))

                    // weight(1f) lets the label take the free width, which pushes the count and
                    // the arrow to the right edge.
                    Text(
                        "Файлы и медиа",
                        fontSize = 16.sp,
                        color = colorScheme.onSurface,
                        modifier = Modifier.weight(1f)
                    )

                    // The number of photos and videos the server lists for the group; 0 until known.
                    val count2 by produceState(0, token, groupId) {
                        // The value is the size of the media list in the response. A thrown
                        // exception, a null body or a missing list all give 0. The request runs
                        // again whenever token or groupId changes.
                        value = runCatching { RetrofitClient.api.getConversationMedia(token, groupId).body()?.media?.size }.getOrNull() ?: 0
                    }

                    // The count is shown as plain text with 15dp of end padding before the arrow.
                    // It reads 0 until the request finishes.
                    Text(
                        "$count2",
                        fontSize = 16.sp,
                        color = colorScheme.onSurface,
                        modifier = Modifier.padding(end = 15.dp)
                    )

                    // The AutoMirrored arrow flips direction in right-to-left layouts, so it
                    // always points toward the row's end.
                    Icon(
                        Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = null,
                        tint = colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}
