/*
 * Renders the home conversation list and drives every request it needs, with all state held in
 * remembered locals inside one composable. Three effects feed that state: a socket listener bumps
 * refreshStamp, a load effect keyed on refreshStamp refetches the dialogs, and a debounced effect
 * turns the typed query into user results. Button handlers launch the explicit tag lookup, opening
 * a direct chat and creating a chat on the remembered scope. Each of those handlers calls
 * RetrofitClient.api with a "Bearer " header built from the token. The dialog list, the error text
 * and the loading flag are shared, so the branches near the bottom pick what to show from their
 * combination.
 */
package com.example.rlgram.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.rlgram.ChatTarget
import com.example.rlgram.chat.MessagePreview
import com.example.rlgram.network.CreateGroupRequest
import com.example.rlgram.network.GroupSettingsRequest
import com.example.rlgram.network.JoinGroupRequest
import com.example.rlgram.network.DialogItemDto
import com.example.rlgram.network.EnsureDmRequest
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.SocketManager
import com.example.rlgram.network.UserDto
import com.example.rlgram.ui.theme.LocalRLGramExtraColors
import com.example.rlgram.ui.theme.RLGramExtraColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Home list of conversations with user search, tag lookup, quick filters and chat creation. meId
 * only hides the current user from typed search results. A blank token skips loading, searching
 * and socket listening.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeDialogsScreen(
    token: String,
    meId: String,
    onOpenChat: (ChatTarget) -> Unit,
    onNewGroup: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Coroutines launched on this scope from clicks and the socket listener are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Only mutedDim is read from these extra colors, for the search field's label and icon.
    val colors: RLGramExtraColors = LocalRLGramExtraColors.current

    // The list starts empty, and the spinner and the full-width error below both test that
    // emptiness.
    var dialogs by remember { mutableStateOf<List<DialogItemDto>>(emptyList()) }
    // Starting true makes the first frame show the spinner before the load effect has run.
    var isLoading by remember { mutableStateOf(true) }
    // errorMessage is shared by the dialog load, tag lookup and chat creation, so whichever ran
    // last owns the text.
    var errorMessage by remember { mutableStateOf("") }
    // refreshStamp only keys the load effect. Any increment triggers a reload.
    var refreshStamp by remember { mutableIntStateOf(0) }

    // The search text is capped at 32 characters by the field, and it keys the debounced search
    // effect.
    var query by remember { mutableStateOf("") }
    // Both the debounced effect and submitTag write this list, so whichever finishes last decides
    // what is shown.
    var searchUsers by remember { mutableStateOf<List<UserDto>>(emptyList()) }
    // Only the debounced effect sets this flag, so an explicit lookup shows no "Поиск…" line.
    var isSearching by remember { mutableStateOf(false) }

    var showNewChatDialog by remember { mutableStateOf(false) }
    // This flag expands the dropdown under the "+" icon, and both menu items reset it before
    // acting.
    var menuExpanded by remember { mutableStateOf(false) }
    // The name typed in the new chat dialog, capped at 64 characters, read by submitNewChat.
    var newChatName by remember { mutableStateOf("") }
    var statusMessage by remember { mutableStateOf("") }
    // The filter is local UI state and starts at ALL on each new composition of this screen.
    var listFilter by remember { mutableStateOf(DialogListFilter.ALL) }

    // On failure the previously loaded dialogs are kept and only errorMessage changes.
    suspend fun loadDialogs() {
        isLoading = true
        // Clearing the error here also wipes a message left by a tag lookup or chat creation
        // whenever a socket message triggers a reload.
        errorMessage = ""
        try {
            val response = RetrofitClient.api.getDialogs("Bearer $token")
            if (response.isSuccessful) {
                // A successful response with no body replaces the list with an empty one instead
                // of keeping the old dialogs.
                dialogs = response.body()?.dialogs.orEmpty()
            } else {
                // A non-2xx reply and a thrown exception get different texts, so the user can tell
                // a server refusal from a lost connection.
                errorMessage = "Не удалось загрузить список чатов"
            }
        } catch (_: Exception) {
            errorMessage = "Нет соединения с сервером"
        } finally {
            // finally also runs when the coroutine is cancelled by a restart of the load effect.
            isLoading = false
        }
    }

    // Opens the direct conversation with user and navigates to it. A failed response sets
    // statusMessage, shown above the search card, not errorMessage.
    suspend fun openUser(user: UserDto) {
        // There is no try here, so network exceptions propagate to the callers, and submitTag and
        // the result click each catch them.
        val response = RetrofitClient.api.ensureDmConversation(
            "Bearer $token",
            EnsureDmRequest(user.id)
        )
        if (response.isSuccessful) {
            // A successful reply without a body throws at this point, and the caller's catch
            // reports it as a connection error.
            val body = response.body()!!
            // The type is fixed to "dm", and the title comes from the local UserDto, not from the
            // server reply.
            onOpenChat(
                ChatTarget(
                    conversationId = body.conversationId,
                    type = "dm",
                    title = user.displayName(),
                    peerUserId = body.peerId,
                    isSecret = body.isSecret,
                    disappearSeconds = body.disappearSeconds
                )
            )
        } else {
            statusMessage = "Не удалось открыть чат"
        }
    }

    // Resolution order for an explicit "Найти": a public group with that tag (slug) wins, and is
    // joined. Otherwise the user
    // search decides: exactly one hit opens a DM at once, none sets an error, and several fill the
    // result list. Exceptions thrown inside openUser land in this catch.
    suspend fun submitTag(normalized: String) {
        // The full-screen spinner shows only while the dialog list is still empty, so a lookup
        // over a loaded list only blocks nothing visible.
        isLoading = true
        // Clearing first keeps an earlier lookup's message from sitting next to this one's
        // outcome.
        errorMessage = ""
        try {
            // The trimmed query is sent as the group code, and any non-success reply falls through
            // to the user search.
            val spaceResponse = RetrofitClient.api.joinGroup("Bearer $token", JoinGroupRequest(normalized))
            if (spaceResponse.isSuccessful) {
                val space = spaceResponse.body()!!.conversation
                // The group target carries no peer id, and a null title from the server becomes
                // "Чат".
                onOpenChat(
                    ChatTarget(
                        conversationId = space.conversationId,
                        type = "group",
                        title = space.title ?: "Чат"
                    )
                )
                // Returning here skips the user search, and the finally block still clears
                // isLoading.
                return
            }

            // The same trimmed text is then treated as a user search term, for example a nickname.
            val searchResponse = RetrofitClient.api.searchUsers("Bearer $token", normalized)
            if (searchResponse.isSuccessful) {
                val users = searchResponse.body()?.users.orEmpty()
                // For example, "anna" matching exactly one user opens that DM with no list shown,
                // and if opening fails statusMessage carries the error.
                if (users.size == 1) {
                    openUser(users.first())
                    return
                }
                if (users.isEmpty()) {
                    // With the query still non-blank, this message appears in the last branch of
                    // the result area below and marks the field as an error.
                    errorMessage = "Ничего не найдено"
                    return
                }
                // Unlike the debounced search, this list is not filtered against meId.
                searchUsers = users
            } else {
                // A failed search leaves searchUsers as it was, so results from the debounced
                // search can stay on screen.
                errorMessage = "Не удалось выполнить поиск"
            }
        } catch (_: Exception) {
            // One catch covers joinGroup, searchUsers and the nested openUser call.
            errorMessage = "Ошибка сети"
        } finally {
            isLoading = false
        }
    }

    // A name starting with "#" creates a group in channel mode and anything else a plain group.
    // The "#" stays in the title. Blank or whitespace-only names send nothing.
    suspend fun submitNewChat() {
        // Trimming decides both the title and the channel check, so "  #news " becomes the title
        // "#news" with channel mode.
        val trimmed = newChatName.trim()
        if (trimmed.isBlank()) return

        // Only the title goes into the create request, and channel mode is set by a second call.
        val body = CreateGroupRequest(title = trimmed)

        // There is no try here, so exceptions reach the Create button's catch.
        val response = RetrofitClient.api.createGroup("Bearer $token", body)
        if (response.isSuccessful) {
            val created = response.body()!!.conversation
            if (trimmed.startsWith("#")) {
                // This call needs the conversationId returned by createGroup, so it can only run
                // after creation succeeds. Its response is not inspected, and navigation below
                // proceeds either way.
                RetrofitClient.api.updateGroupSettings("Bearer $token", created.conversationId, GroupSettingsRequest(channelMode = true))
            }
            // The dialog is closed and the field cleared before navigation. refreshStamp is bumped
            // afterwards so the list reloads with the new chat.
            showNewChatDialog = false
            // Clearing the name means the next dialog opens empty.
            newChatName = ""
            // The target type is "group" even when channel mode was requested, and a null server
            // title falls back to the typed name.
            onOpenChat(
                ChatTarget(
                    conversationId = created.conversationId,
                    type = "group",
                    title = created.title ?: trimmed
                )
            )
            refreshStamp++
        } else {
            // The dialog stays open with the typed name, because only success closes it. The
            // message shows in the search area when a query is typed, or in place of the list when
            // no dialogs are loaded.
            errorMessage = "Не удалось создать чат"
        }
    }

    // Reload the dialog list whenever a new message arrives over the socket.
    DisposableEffect(token) {
        // A blank token registers no listener, but DisposableEffect still needs an onDispose
        // result. Keying on token drops the old listener and registers a new one whenever the
        // token changes.
        if (token.isBlank()) {
            onDispose { }
        } else {
            // Each socket message bumps refreshStamp, which restarts the load effect below. The
            // message payload itself is ignored.
            val listener = SocketManager.addMessageListener { _ ->
                scope.launch(Dispatchers.Main.immediate) {
                    // The bump is posted on Dispatchers.Main.immediate, so the state write runs on
                    // the main thread. A burst of messages bumps several times, and each bump
                    // restarts the load effect and cancels the earlier load.
                    refreshStamp++
                }
            }
            onDispose {
                // Removing the listener on dispose keeps a stale listener from bumping state for a
                // screen that has left composition.
                SocketManager.removeMessageListener(listener)
            }
        }
    }

    // Keyed on refreshStamp, so any increment cancels a load still in flight and starts a fresh
    // one.
    LaunchedEffect(token, refreshStamp) {
        // isLoading starts true, so it must be cleared here. Otherwise the spinner would stay up
        // with no request running.
        if (token.isBlank()) {
            isLoading = false
            return@LaunchedEffect
        }
        // loadDialogs runs inside the effect's coroutine, so a change of token or refreshStamp
        // cancels it mid-request.
        loadDialogs()
    }

    LaunchedEffect(query, token) {
        // A whitespace-only query counts as blank, so it clears the results and sends nothing.
        if (query.isBlank() || token.isBlank()) {
            searchUsers = emptyList()
            isSearching = false
            return@LaunchedEffect
        }
        // Debounce: each change of query restarts this effect and cancels the pending delay. Only
        // text left unchanged for 400 ms reaches the server; for example, typing "anna" quickly
        // sends one request.
        delay(400L)
        // The flag is set only after the delay, so during the 400 ms wait the previous results
        // stay visible under the new text.
        isSearching = true
        try {
            // The query value is fixed for this run of the effect, since any change restarts it.
            val response = RetrofitClient.api.searchUsers("Bearer $token", query.trim())
            searchUsers = if (response.isSuccessful) {
                // The signed-in user is dropped from typed search results.
                response.body()?.users.orEmpty().filter { it.id.toString() != meId }
            } else {
                // Failures only empty the list, and no error text is set, so the result area falls
                // back to the usage hint.
                emptyList()
            }
        } catch (_: Exception) {
            searchUsers = emptyList()
        } finally {
            // finally also runs on cancellation, so a request interrupted by further typing does
            // not leave the flag set.
            isSearching = false
        }
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        snackbarHost = { SnackbarHost(snackbarHostState) },
        topBar = {
            TopAppBar(
                title = { Text("Чаты") },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface
                ),
                actions = {
                    FilledTonalButton(
                        onClick = onNewGroup,
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        // This button calls onNewGroup, the same callback as the "Создать группу"
                        // menu item.
                        Icon(Icons.Filled.Group, contentDescription = null, Modifier.size(18.dp))
                        Text("Со всем миром")
                    }
                    Box {
                        // The Box anchors the DropdownMenu to this icon button.
                        IconButton(onClick = { menuExpanded = true }) {
                            Icon(Icons.Filled.Add, contentDescription = "Создать чат")
                        }
                        DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                            // "Создать чат" opens the local name dialog handled by submitNewChat,
                            // not a navigation callback.
                            DropdownMenuItem(
                                text = { Text("Создать чат") },
                                onClick = {
                                    menuExpanded = false
                                    showNewChatDialog = true
                                }
                            )
                            // "Создать группу" hands control to the caller through onNewGroup.
                            DropdownMenuItem(
                                text = { Text("Создать группу") },
                                onClick = {
                                    menuExpanded = false
                                    onNewGroup()
                                }
                            )
                        }
                    }
                }
            )
        }
    ) { scaffoldPadding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(scaffoldPadding)
                .padding(12.dp)
        ) {
            // Only openUser and a tapped result set statusMessage, so this banner reports a DM that
            // could not be opened.
            if (statusMessage.isNotBlank()) {
                // statusMessage is never reset in this function, so the banner stays until the
                // screen is recomposed from scratch.
                Text(statusMessage, color = MaterialTheme.colorScheme.error)
                Spacer(Modifier.height(8.dp))
            }

            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each keystroke trims the text to 32 characters and clears errorMessage,
                    // which removes the error both here and from the list area.
                    OutlinedTextField(
                        value = query,
                        onValueChange = {
                            query = it.take(32)
                            errorMessage = ""
                        },
                        label = { Text("Поиск", color = colors.mutedDim) },
                        leadingIcon = {
                            Icon(
                                Icons.Filled.Search,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = colors.mutedDim
                            )
                        },
                        singleLine = true,
                        isError = errorMessage.isNotBlank(),
                        trailingIcon = {
                            if (query.isNotBlank() && !token.isBlank()) {
                                // The button appears only when the query has non-whitespace text
                                // and a token exists.
                                TextButton(
                                    onClick = {
                                        val normalized = query.trim()
                                        if (normalized.isBlank()) {
                                            errorMessage = "Введите тег или ник"
                                        } else {
                                            // Each tap launches an independent lookup, so repeated
                                            // taps can run several lookups at once.
                                            scope.launch { submitTag(normalized) }
                                        }
                                    }
                                ) {
                                    Text("Найти")
                                }
                            }
                        }
                    )

                    // Branch order matters: a search in flight hides stale results. The last
                    // branch doubles as the place where errors from submitTag appear, with the
                    // usage hint shown when there is none.
                    when {
                        // While a search is in flight, this branch wins, even when stale results
                        // exist.
                        query.isNotBlank() && isSearching -> {
                            Text(
                                "Поиск…",
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        // The results are drawn with forEach inside the card, not lazily, so the
                        // whole list is composed at once.
                        query.isNotBlank() && searchUsers.isNotEmpty() -> {
                            Text(
                                "Пользователи",
                                style = MaterialTheme.typography.labelLarge
                            )
                            searchUsers.forEach { user ->
                                ListItem(
                                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                                    headlineContent = { Text(user.displayName()) },
                                    supportingContent = {
                                        Text(
                                            "@" + user.displayTag(),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                    },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // This catch is needed because openUser lets network
                                            // exceptions escape.
                                            scope.launch {
                                                try {
                                                    openUser(user)
                                                } catch (_: Exception) {
                                                    statusMessage = "Нет соединения с сервером"
                                                }
                                            }
                                        }
                                )
                            }
                        }
                        query.isNotBlank() -> {
                            Text(
                                errorMessage.ifBlank {
                                    "Введите тег, номер телефона или ник и нажмите «Найти»"
                                },
                                color = if (errorMessage.isNotBlank()) {
                                    // The error color is used only when the text is an actual
                                    // error rather than the hint.
                                    MaterialTheme.colorScheme.error
                                } else {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                }
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(10.dp))

            Text(
                "Быстрые фильтры",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(4.dp))
            // The three chips only change listFilter, and the list below recomputes from it on
            // recomposition.
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                item {
                    FilterChip(
                        selected = listFilter == DialogListFilter.ALL,
                        onClick = { listFilter = DialogListFilter.ALL },
                        label = { Text("Все") }
                    )
                }
                item {
                    FilterChip(
                        selected = listFilter == DialogListFilter.UNREAD,
                        onClick = { listFilter = DialogListFilter.UNREAD },
                        label = { Text("Непрочитанное") }
                    )
                }
                item {
                    FilterChip(
                        selected = listFilter == DialogListFilter.GROUPS,
                        onClick = { listFilter = DialogListFilter.GROUPS },
                        label = { Text("Группы") }
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            // The spinner replaces the list only while nothing is loaded. Later reloads keep the
            // current dialogs visible.
            if (isLoading && dialogs.isEmpty()) {
                // The spinner takes the whole remaining area, so the list branch is not composed
                // at the same time.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator()
                        Spacer(Modifier.height(12.dp))
                        Text("Загрузка чатов…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            } else if (errorMessage.isNotBlank() && dialogs.isEmpty() && query.isBlank()) {
                // For example, a failed first load with an empty search box shows the error here.
                // If dialogs are already loaded, a failed reload shows nothing in this area.
                Text(errorMessage, color = MaterialTheme.colorScheme.error)
            } else {
                // Filtering happens on the loaded list only. Switching chips never triggers a
                // request.
                val visibleDialogs = when (listFilter) {
                    // ALL shows the loaded list as it is, in server order.
                    DialogListFilter.ALL -> dialogs
                    // Only dialogs with a positive unread count pass, so a count of zero is
                    // hidden.
                    DialogListFilter.UNREAD -> dialogs.filter { it.unread_count > 0 }
                    // Channels count as groups for this filter.
                    DialogListFilter.GROUPS -> dialogs.filter { it.type == "group" || it.type == "channel" }
                }
                // The LazyColumn fills the space left below the search card and the filter chips.
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    contentPadding = PaddingValues(bottom = 16.dp)
                ) {
                    // Items are passed without keys, so they are tracked by position in
                    // visibleDialogs.
                    items(visibleDialogs) { dialog ->
                        Card(Modifier.fillMaxWidth()) {
                            ListItem(
                                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                                headlineContent = { Text(dialog.displayName(), fontWeight = FontWeight.SemiBold) },
                                supportingContent = {
                                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                        // The preview text comes from the stored last_message,
                                        // with a null message treated as empty, plus the peer,
                                        // conversation id and group flag.
                                        Text(
                                            MessagePreview.fromStoredText(dialog.last_message.orEmpty(), dialog.peer_id, dialog.conversationId(), dialog.isGroup),
                                            maxLines = 2,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                        // The time line is formatted from the dialog's created_at
                                        // field.
                                        Text(
                                            MessagePreview.formatDialogTime(dialog.created_at),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                    }
                                },
                                trailingContent = {
                                    if (dialog.unread_count > 0) {
                                        // The badge shows the raw unread count with no upper cap.
                                        Badge { Text(dialog.unread_count.toString()) }
                                    }
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // A null type opens as "dm", and a null peer_id becomes 0
                                        // in the target.
                                        onOpenChat(
                                            ChatTarget(
                                                conversationId = dialog.conversationId(),
                                                type = dialog.type ?: "dm",
                                                title = dialog.displayName(),
                                                peerUserId = dialog.peer_id ?: 0,
                                                isSecret = dialog.is_secret,
                                                disappearSeconds = dialog.disappear_seconds
                                            )
                                        )
                                    }
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog is composed outside the Scaffold and overlays the whole screen while the flag is
    // true.
    if (showNewChatDialog) {
        AlertDialog(
            onDismissRequest = { showNewChatDialog = false },
            title = { Text("Новый чат") },
            text = {
                OutlinedTextField(
                    value = newChatName,
                    onValueChange = { newChatName = it.take(64) },
                    label = { Text("Название канала (начните с #)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            },
            confirmButton = {
                Button(onClick = {
                    scope.launch {
                        try {
                            // If submitNewChat throws, showNewChatDialog is not reset, so the
                            // dialog stays open for another try.
                            submitNewChat()
                        } catch (_: Exception) {
                            // This catch covers exceptions from createGroup, the missing-body
                            // check and updateGroupSettings.
                            errorMessage = "Нет соединения с сервером"
                        }
                    }
                }) { Text("Создать") }
            },
            dismissButton = {
                TextButton(onClick = { showNewChatDialog = false }) { Text("Отмена") }
            }
        )
    }
}
