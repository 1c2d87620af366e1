/*
 * Shows the chat list for a signed-in user and keeps it current, with in-memory search and filter
 * chips plus actions to find users and to create or join groups. A single LaunchedEffect does all
 * loading; a 3-second ticker, a connectivity collector and a socket message listener each only
 * increment refreshGeneration, which is one of that effect's keys, so every trigger cancels the
 * running load and starts a fresh one. The first run may show cached dialogs while the network
 * request is in flight, and each successful load reports the unread total through
 * onUnreadSumChanged. In decoy mode the list comes from server decoy contacts or built-in
 * defaults, the unread total is reported as zero, the three refresh triggers stay off and the
 * group and archive buttons are hidden.
 */
package com.example.rlgram.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.rlgram.ChatTarget
import com.example.rlgram.DecoyDefaults
import com.example.rlgram.DecoyIds
import com.example.rlgram.data.AppPreferences
import com.example.rlgram.data.SwipeSettings
import com.example.rlgram.network.DialogItemDto
import com.example.rlgram.network.NetworkConnectivity
import com.example.rlgram.network.NetworkUiState
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.SocketManager
import com.example.rlgram.network.UserDto
import com.example.rlgram.network.userVisibleHttpError
import com.example.rlgram.security.E2eeManager
import com.example.rlgram.ui.theme.RLGramTheme

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All screen state lives in remember slots, so it is lost when the screen leaves composition. A
 * blank authToken turns off loading, polling and the socket listener, so the screen stays on
 * "Загрузка…".
 */
@Composable
fun HomeDialogsScreen(
    authToken: String,
    onDialogClick: (ChatTarget) -> Unit,
    onUnreadSumChanged: (Int) -> Unit,
    modifier: Modifier = Modifier,
    decoyMode: Boolean = false,
) {
    // Coroutines started from clicks, the socket listener and the connectivity collector run in
    // this composition scope and are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    val colorScheme = MaterialTheme.colorScheme
    val extra = RLGramTheme.extra
    // Until the preferences flow emits, rows receive default SwipeSettings. The State object
    // itself is passed down to dialogItems.
    val swipeSettings = AppPreferences.swipeSettingsFlow(context)
        .collectAsState(initial = SwipeSettings())
    val convListBottomInset = rememberListBottomInset()
    val gestureBackEdgeGuardPx = rememberGestureBackEdgeGuardPx()

    val searchQuery = remember { mutableStateOf("") }
    val dialogs = remember { mutableStateOf<List<DialogItemDto>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val showArchived = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val userSearchError = remember { mutableStateOf("") }
    val foundUsers = remember { mutableStateOf<List<UserDto>>(emptyList()) }
    val showFoundUsers = remember { mutableStateOf(false) }
    val showCreateDialog = remember { mutableStateOf(false) }
    val showJoinDialog = remember { mutableStateOf(false) }
    val newGroupName = remember { mutableStateOf("") }
    val joinGroupInput = remember { mutableStateOf("") }
    val actionError = remember { mutableStateOf("") }
    // Serves as a refresh trigger, not a count of loads. Zero marks the first run, which alone
    // shows the spinner and reads the cache. The counter is never reset, so switching to the
    // archive after the first tick reloads without either step.
    val refreshGeneration = remember { mutableIntStateOf(0) }
    val dialogListFilter = remember { mutableStateOf(DialogListFilter.ALL) }

    // A change to any key cancels the running block and starts it again. For example, the tick at
    // 3 s sets generation 1 and restarts the load from the top.
    LaunchedEffect(authToken, refreshGeneration.intValue, showArchived.value, decoyMode) {
        if (authToken.isBlank()) return@LaunchedEffect
        if (decoyMode) {
            if (refreshGeneration.intValue == 0) loading.value = true
            // Server decoy contacts win; otherwise the built-in decoy dialogs are shown.
            var usedServerContacts = false
            try {
                val resp = RetrofitClient.api.getDecoyContacts(authToken)
                if (resp.isSuccessful) {
                    val contacts = resp.body()?.contacts.orEmpty()
                    if (contacts.isNotEmpty()) {
                        // Each contact takes its id from its slot and its preview from the
                        // built-in default at the same slotIndex. A slot with no default gets an
                        // empty preview because getOrNull returns null there.
                        dialogs.value = contacts.map { c ->
                            val id = DecoyIds.conversationIdForSlot(c.slotIndex)
                            DialogItemDto(
                                id = id,
                                peer_id = DecoyIds.conversationIdForSlot(c.slotIndex),
                                nickname = c.contactName,
                                last_message = DecoyDefaults.dialogs().getOrNull(c.slotIndex)?.last_message.orEmpty(),
                            )
                        }
                        // Only a successful response with at least one contact counts. An error
                        // code, an exception or an empty list falls through to the built-in
                        // dialogs.
                        usedServerContacts = true
                    }
                }
            } catch (e: Exception) {
            }
            if (!usedServerContacts) {
                dialogs.value = DecoyDefaults.dialogs()
            }
            errorMessage.value = ""
            // Decoy mode always reports zero unread, whatever the data says.
            onUnreadSumChanged(0)
            loading.value = false
            return@LaunchedEffect
        }
        if (refreshGeneration.intValue == 0) {
            loading.value = true
        }
        if (refreshGeneration.intValue == 0) {
            if (dialogs.value.isEmpty()) {
                // Show cached dialogs while the first network load is running.
                val cached = withContext(Dispatchers.IO) { loadCachedDialogs(context, showArchived) }
                if (cached.isNotEmpty()) {
                    dialogs.value = cached
                    // Clearing loading here lets the cached rows show while the network request
                    // continues. The cached unread total is reported so the count appears before
                    // the server answers.
                    loading.value = false
                    onUnreadSumChanged(cached.sumOf { it.unread_count })
                }
            }
        }
        try {
            // The archive view is sent as a 1/0 flag and follows the current toggle.
            val response = RetrofitClient.api.getDialogs(token = authToken, archived = if (showArchived.value) 1 else 0)
            if (response.isSuccessful) {
                val raw = response.body()?.dialogs.orEmpty()
                // Previews decrypt with cached keys only, so the DM peers' keys and the group
                // keys are loaded before the rows are shown.
                raw.forEach { d ->
                    if (d.isGroup) E2eeManager.ensureGroupKeyLoaded(authToken, d.conversationId())
                    else d.peer_id?.let { E2eeManager.preloadPeerKey(authToken, it) }
                }
                // The server list replaces the shown rows whole, in server order, with no merge
                // with cached or earlier rows.
                dialogs.value = raw
                errorMessage.value = ""
                // For example, unread counts of 2, 0 and 5 report 7.
                val sumU = dialogs.value.sumOf { it.unread_count }
                onUnreadSumChanged(sumU)
                // The snapshot is saved in the composition scope, not inside the effect, so the
                // next tick's restart does not cancel a save that is still running.
                scope.launch(Dispatchers.IO) {
                    saveDialogsAndPollSnapshot(context, raw, sumU, showArchived)
                }
            } else {
                // An HTTP error produces text only when nothing is shown, so existing rows stay in
                // place. If userVisibleHttpError gives null, the empty text skips the error branch
                // below and the empty-list message appears instead.
                if (dialogs.value.isEmpty()) {
                    errorMessage.value = userVisibleHttpError(
                        response.code(),
                        "Не удалось загрузить диалоги",
                    ).orEmpty()
                }
            }
        } catch (e: CancellationException) {
            // A poll tick restarted the load: the new run owns the error text and the spinner.
            throw e
        } catch (e: Exception) {
            // A thrown error shows "Нет соединения" only when the list is empty. Otherwise any
            // earlier error is cleared so the stale rows stay visible.
            if (dialogs.value.isEmpty()) {
                errorMessage.value = "Нет соединения"
            } else {
                errorMessage.value = ""
            }
        }
        // Reached after a success and after handled failures. A cancelled run rethrows before this
        // line, so the run that replaces it clears the spinner.
        loading.value = false
    }

    // The first increment comes 3 s after start, then one every 3 s. Each increment cancels any
    // load still running, and leaving decoy mode or changing the token restarts the ticker.
    LaunchedEffect(authToken, decoyMode) {
        if (authToken.isBlank() || decoyMode) return@LaunchedEffect
        delay(3000)
        while (true) {
            refreshGeneration.intValue = refreshGeneration.intValue + 1
            delay(3000)
        }
    }

    // wasOffline starts false, so the first emission never reloads, even if it is online. Only a
    // change from Offline to any other state adds one; for example Offline, Offline, Online gives
    // one reload.
    DisposableEffect(decoyMode) {
        // Reload the list once the network comes back.
        val job = if (decoyMode) {
            null
        } else {
            // The job is cancelled in onDispose when decoyMode changes, so two collectors never
            // run at the same time.
            scope.launch {
                var wasOffline = false
                NetworkConnectivity.state.collect { state ->
                    val offline = state == NetworkUiState.Offline
                    if (wasOffline && !offline) refreshGeneration.intValue++
                    wasOffline = offline
                }
            }
        }
        onDispose { job?.cancel() }
    }

    // A message received or sent over the socket reloads the list at once, between poll ticks.
    DisposableEffect(authToken, decoyMode) {
        // DisposableEffect must end with a disposable, so blank-token and decoy cases return one
        // that does nothing. A new token disposes the old listener and registers again.
        if (authToken.isBlank() || decoyMode) return@DisposableEffect DialogsMessageListenerNoOpDisposable()
        // The callback launches into the screen scope rather than writing state directly. Once the
        // scope is cancelled, a late callback increments nothing.
        val listenerId = SocketManager.addMessageListener { scope.launch { refreshGeneration.intValue++ } }
        DialogsMessageListenerDisposable(listenerId)
    }

    val filtered = dialogs.value
    val query = searchQuery.value
    val listFilter = dialogListFilter.value
    // The result is recomputed only when the list instance, the query or the chip changes. Each
    // successful poll assigns a new list, so this runs again after every load.
    val filteredDialogs = remember(filtered, query, listFilter) {
        val bySearch =
            if (query.isBlank()) {
                filtered
            } else {
                // Matching is a case-insensitive substring test on the display name or the tag,
                // and a null tag never matches. For example, "ann" matches "Anna".
                filtered.filter { dialog ->
                    dialog.displayName().contains(query, ignoreCase = true) ||
                        (dialog.tag?.contains(query, ignoreCase = true) == true)
                }
            }
        // The chip filter runs after the search, so both narrow the list together.
        when (listFilter) {
            DialogListFilter.ALL -> bySearch
            DialogListFilter.UNREAD -> bySearch.filter { it.unread_count > 0 }
            DialogListFilter.GROUPS -> bySearch.filter { it.isGroup }
        }
    }

    Column(
        modifier
            .fillMaxSize()
            .background(extra.scaffold),
    ) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
            Text("Чаты", fontSize = 26.sp, fontWeight = FontWeight.Bold, color = colorScheme.onBackground)
            Spacer(Modifier.height(14.dp))
            // The field filters the loaded list as the user types, and the person icon searches
            // the server for users. Typing clears only the user-search error; actionError stays
            // until the next search.
            OutlinedTextField(value = searchQuery.value, onValueChange = { searchQuery.value = it; userSearchError.value = "" }, modifier = Modifier.fillMaxWidth(), placeholder = { Text("Поиск", color = extra.muted) }, leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = extra.muted) }, trailingIcon = {
                IconButton(onClick = {
                    val userQuery = searchQuery.value.trim()
                    if (decoyMode || userQuery.isEmpty()) return@IconButton
                    userSearchError.value = ""
                    actionError.value = ""
                    scope.launch {
                        searchUsersAndShow(authToken, userQuery, userSearchError, onDialogClick, actionError, foundUsers, showFoundUsers)
                    }
                }) {
                    Icon(Icons.Default.Person, contentDescription = null)
                }
            }, singleLine = true, shape = RoundedCornerShape(12.dp), colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = colorScheme.onBackground,
                unfocusedTextColor = colorScheme.onBackground,
                focusedContainerColor = extra.inputField,
                unfocusedContainerColor = extra.inputField,
                focusedBorderColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent,
                cursorColor = colorScheme.primary,
            ))
            if (userSearchError.value.isNotEmpty()) {
                Text(userSearchError.value, modifier = Modifier.padding(top = 8.dp), color = colorScheme.error, fontSize = 13.sp)
            }
            if (actionError.value.isNotEmpty()) {
                Text(actionError.value, modifier = Modifier.padding(top = 4.dp), color = colorScheme.error, fontSize = 13.sp)
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DialogFilterChip(text = "Все", selected = dialogListFilter.value == DialogListFilter.ALL) { dialogListFilter.value = DialogListFilter.ALL }
                DialogFilterChip(text = "Непрочит.", selected = dialogListFilter.value == DialogListFilter.UNREAD) { dialogListFilter.value = DialogListFilter.UNREAD }
                DialogFilterChip(text = "Группы", selected = dialogListFilter.value == DialogListFilter.GROUPS) { dialogListFilter.value = DialogListFilter.GROUPS }
            }
            Spacer(Modifier.height(10.dp))
            // Decoy mode hides these buttons, so showArchived cannot change there.
            if (!decoyMode) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { showCreateDialog.value = true }, shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = colorScheme.primary), contentPadding = PaddingValues(12.dp, 6.dp)) { Text("Создать группу") }
                    Button(onClick = { showJoinDialog.value = true }, shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = extra.inputField), contentPadding = PaddingValues(12.dp, 6.dp)) { Text("Присоединиться", color = colorScheme.onBackground) }
                    // Toggling changes a key of the load effect, which reloads with the other
                    // archive flag. The label names the view the button switches to.
                    Button(onClick = { showArchived.value = !showArchived.value }, shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = extra.inputField), contentPadding = PaddingValues(12.dp, 6.dp)) { Text(if (showArchived.value) "Чаты" else "Архив", color = colorScheme.onBackground) }
                }
            }
        }
        when {
            // Branch order matters here: the spinner and the error only show while no rows exist,
            // so a loaded list always wins over both.
            loading.value && dialogs.value.isEmpty() -> { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Загрузка…", color = extra.muted) } }
            // Retry increments the generation, which restarts the load effect.
            errorMessage.value.isNotEmpty() && dialogs.value.isEmpty() -> { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Column(horizontalAlignment = Alignment.CenterHorizontally) { Text(errorMessage.value, color = colorScheme.error); Spacer(Modifier.height(12.dp)); TextButton(onClick = { refreshGeneration.intValue++ }) { Text("Повторить") } } } }
            // Search text decides the message first, then the archive view. A chip filter that
            // leaves nothing, with no search text in the main view, shows the "no dialogs" hint.
            filteredDialogs.isEmpty() -> { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(when { searchQuery.value.isNotBlank() -> "Никого не найдено"; showArchived.value -> "Архив пуст"; else -> "Нет диалогов — найдите пользователя или создайте группу" }, color = extra.muted) } }
            else -> {
                Column(Modifier.fillMaxSize()) {
                    // The offline banner is read only in this branch, so it appears only above
                    // rows that are actually shown.
                    val netState = NetworkConnectivity.state.collectAsState()
                    if (netState.value == NetworkUiState.Offline) {
                        Text(
                            text = "Нет сети — показан кэш диалогов",
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(extra.inputField)
                                .padding(horizontal = 16.dp, vertical = 6.dp),
                            color = extra.muted,
                            fontSize = 12.sp,
                        )
                    }
                    // The bottom content padding lets the last row scroll clear of the bottom
                    // inset.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = convListBottomInset),
                    ) {
                    // Keying by conversation id keeps each row's swipe state attached to its
                    // conversation when polling reorders the list.
                    dialogItems(filteredDialogs, decoyMode, scope, authToken, gestureBackEdgeGuardPx, swipeSettings, showArchived, refreshGeneration, onDialogClick)
                }
                }
            }
        }
        // Dismissing the picker or pressing "Закрыть" only hides it; foundUsers keeps the last
        // results.
        if (showFoundUsers.value) {
            AlertDialog(
                onDismissRequest = { showFoundUsers.value = false },
                confirmButton = { TextButton(onClick = { showFoundUsers.value = false }) { Text("Закрыть") } },
                title = { Text("Найденные пользователи") },
                text = { UserPickerColumn(foundUsers, scope, authToken, onDialogClick, showFoundUsers, actionError, colorScheme) },
                containerColor = extra.card,
                titleContentColor = colorScheme.onBackground,
            )
        }
        // A name that is blank after trimming keeps the dialog open and sends nothing. Cancel
        // closes the dialog without clearing newGroupName, so the typed name is still there next
        // time.
        if (showCreateDialog.value) {
            AlertDialog(
                onDismissRequest = { showCreateDialog.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        val name = newGroupName.value.trim()
                        if (name.isEmpty()) return@TextButton
                        // The group's E2EE key is set up and wrapped for the creator before it opens.
                        scope.launch { createGroupAndOpen(authToken, name, onDialogClick, showCreateDialog, newGroupName) }
                    }) { Text("Создать") }
                },
                dismissButton = { TextButton(onClick = { showCreateDialog.value = false }) { Text("Отмена") } },
                title = { Text("Новая группа") },
                text = {
                    OutlinedTextField(value = newGroupName.value, onValueChange = { newGroupName.value = it }, singleLine = true, placeholder = { Text("Название") })
                },
                containerColor = extra.card,
                titleContentColor = colorScheme.onBackground,
            )
        }
        // Input that is blank after trimming keeps the dialog open with no request. Cancel closes
        // it but keeps joinGroupInput as typed.
        if (showJoinDialog.value) {
            AlertDialog(
                onDismissRequest = { showJoinDialog.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        val input = joinGroupInput.value.trim()
                        if (input.isEmpty()) return@TextButton
                        // An invite link is sent whole; the server takes the token after "/g/".
                        scope.launch { joinGroupInvite(authToken, onDialogClick, joinGroupInput, showJoinDialog, actionError) }
                    }) { Text("Присоединиться") }
                },
                dismissButton = { TextButton(onClick = { showJoinDialog.value = false }) { Text("Отмена") } },
                title = { Text("Присоединиться к группе") },
                text = {
                    OutlinedTextField(value = joinGroupInput.value, onValueChange = { joinGroupInput.value = it }, singleLine = true, placeholder = { Text("Ссылка или код") })
                },
                containerColor = extra.card,
                titleContentColor = colorScheme.onBackground,
            )
        }
    }

}
