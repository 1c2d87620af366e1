/*
 * Shows another user's profile and lets the viewer act on that user. When the screen opens, and
 * again whenever userId, authToken or conversationId changes, a LaunchedEffect makes three
 * requests in order: profile, block status, then the dialog list. It writes the results into
 * remembered state, and a full-screen spinner shows until the load ends. The layout reads that
 * state to draw the header, the action buttons, an optional bio and an actions group. Each row in
 * that group launches a coroutine on the composition scope, and local state changes only after a
 * successful response. Block and report open confirmation dialogs through boolean flags, and
 * RowTopBar draws the header with the back button.
 */
package com.example.rlgram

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import com.example.rlgram.chat.PresenceFormatter
import com.example.rlgram.chat.PresenceOptions
import com.example.rlgram.network.MutePinRequest
import com.example.rlgram.network.ReportUserRequest
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.userVisibleHttpError
import com.example.rlgram.ui.ProfileSectionDivider
import com.example.rlgram.ui.ProfileSectionGroup
import com.example.rlgram.ui.ProfileSectionRow
import com.example.rlgram.ui.ProfileSectionTitle
import com.example.rlgram.ui.UserAvatar
import com.example.rlgram.ui.UsernameWithPremiumBadge
import com.example.rlgram.ui.theme.RLGramTheme
import com.example.rlgram.ui.theme.AccentPurple
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * A conversationId of 0 or less means there is no conversation, which hides shared media,
 * notifications and pinning. onMessageClick falls back to onBackClick. The blocked argument only
 * seeds the block state, which the server's answer then replaces. hasChatHistory is passed through
 * to presence formatting only.
 */
@Composable
fun UserProfileScreen(
    authToken: String,
    userId: Int,
    conversationId: Int = 0,
    fallbackUsername: String,
    onBackClick: () -> Unit,
    onMessageClick: () -> Unit = onBackClick,
    onSecretChatClick: (() -> Unit)? = null,
    onSharedMediaClick: (() -> Unit)? = null,
    onVoiceCallClick: (() -> Unit)? = null,
    hasChatHistory: Boolean = true,
    blocked: Boolean = false
) {
    val colorScheme = MaterialTheme.colorScheme
    val extra = RLGramTheme.extra
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Starts as fallbackUsername so the header has a name before the profile arrives. It also
    // keeps that name if the server sends a blank nickname and a blank username.
    var nickname by remember { mutableStateOf(fallbackUsername) }
    // Stays empty until the server sends a non-blank tag; while it is blank the @tag line is
    // hidden.
    var tag by remember { mutableStateOf("") }
    var bio by remember { mutableStateOf("") }
    var avatarUrl by remember { mutableStateOf<String?>(null) }
    var isPremium by remember { mutableStateOf(false) }
    var premiumBadgeStyle by remember { mutableStateOf<String?>(null) }
    var presenceLine by remember { mutableStateOf("") }
    // Starts true so the first frame shows the spinner instead of a half-filled profile.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var muted by remember { mutableStateOf(false) }
    var pinned by remember { mutableStateOf(false) }
    // Because remember has no key, a later change to the blocked argument does not re-seed this
    // value; only the server response and the block or unblock actions change it.
    var blockedState by remember { mutableStateOf(blocked) }
    var showBlockDialog by remember { mutableStateOf(false) }
    var showReportDialog by remember { mutableStateOf(false) }
    var reportReason by remember { mutableStateOf("") }
    var infoMessage by remember { mutableStateOf<String?>(null) }
    // Set while a report request is in flight; it disables the report dialog's buttons and its
    // dismissal.
    var sending by remember { mutableStateOf(false) }

    // When any key changes, Compose cancels the running load and starts a new one. That is why the
    // CancellationException branch below rethrows instead of writing an error.
    LaunchedEffect(userId, authToken, conversationId) {
        // Each reload clears the previous error and brings the spinner back.
        loading = true
        error = null
        try {
            val api = RetrofitClient.api
            val profileResponse = api.getUserProfile(authToken, userId)
            if (profileResponse.isSuccessful) {
                val user = profileResponse.body()?.user
                val data = user
                // Tries the nickname, then the username, then keeps the current value. For
                // example, nickname "" and username "ann" gives "ann", and two blank names leave
                // fallbackUsername on the first load.
                nickname = data?.nickname?.takeIf { it.isNotBlank() }
                    ?: data?.username?.takeIf { it.isNotBlank() }
                    ?: nickname
                tag = data?.tag?.takeIf { it.isNotBlank() } ?: tag
                // A null bio becomes the empty string, which hides the whole about section below.
                bio = data?.bio.orEmpty()
                avatarUrl = data?.avatarUrl
                isPremium = data?.isPremium == true
                premiumBadgeStyle = data?.premiumBadgeStyle
                val presence = profileResponse.body()?.presence
                // The blockedState read here is its value before this load's block-status request
                // below. On the first load that is the blocked argument.
                presenceLine = PresenceFormatter.format(
                    online = presence?.online == true,
                    lastSeenAt = presence?.lastSeenAt,
                    options = PresenceOptions(
                        blocked = blockedState,
                        deleted = false,
                        lastSeenHidden = presence?.lastSeenHidden == true,
                        hasChatHistory = hasChatHistory
                    )
                )
            } else if (profileResponse.code() == 404) {
                // A 404 is shown as a deleted account through the presence line, and error stays
                // null, so no error text appears.
                presenceLine = PresenceFormatter.format(
                    online = false,
                    lastSeenAt = null,
                    options = PresenceOptions(deleted = true)
                )
            } else {
                // Other failing codes set an error message, but the block-status and dialog
                // requests still run.
                error = userVisibleHttpError(profileResponse.code(), "Не удалось загрузить профиль")
            }
            // Runs even if the profile request failed. Only a successful response overwrites the
            // state, and a missing body counts as not blocked.
            val blockResponse = api.getBlockStatus(authToken, userId)
            if (blockResponse.isSuccessful) {
                // A null body or a null flag both give false here, because the comparison is with
                // true.
                blockedState = blockResponse.body()?.blocked == true
            }
            // The whole dialog list is fetched even when there is no conversation; the result is
            // only used when conversationId is positive.
            val dialogsResponse = api.getDialogs(authToken)
            // If the conversation is not in the list, find returns null and both muted and pinned
            // become false.
            if (dialogsResponse.isSuccessful && conversationId > 0) {
                val dialog = dialogsResponse.body()?.dialogs?.find { it.conversationId() == conversationId }
                muted = dialog?.muted == true
                pinned = dialog?.pinned == true
            }
        } catch (e: CancellationException) {
            // A newer load replaced this one and owns the error text and the spinner.
            throw e
        } catch (e: Exception) {
            // Any failure in any of the three requests gives the same message. Fields already
            // assigned earlier in the try keep their new values.
            error = "Нет соединения"
        }
        // Reached whether the requests succeeded, failed or threw, because the catch covers every
        // step; a cancelled load ends above.
        loading = false
    }

    // The top bar stays outside the loading branch, so the back button works while the spinner is
    // showing.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(extra.scaffold)
    ) {
        RowTopBar(title = "Контакт", onBackClick = onBackClick)

        // While loading, only the spinner is drawn; none of the profile content or dialogs is
        // composed.
        if (loading) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = colorScheme.primary)
            }
        } else {
            // weight(1f) gives the scrolling area all the height left below the top bar.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(extra.navBar)
                        .padding(horizontal = 16.dp, vertical = 20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    UserAvatar(
                        username = nickname,
                        avatarUrl = avatarUrl,
                        modifier = Modifier.size(88.dp),
                        authToken = authToken
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        UsernameWithPremiumBadge(
                            name = nickname,
                            isPremium = isPremium,
                            badgeStyle = premiumBadgeStyle,
                            nameFontSize = 20.sp,
                            nameFontWeight = FontWeight.Bold
                        )
                    }
                    // The tag line appears only for a non-blank tag, with an @ prefix added, so
                    // "ann" shows as "@ann".
                    if (tag.isNotBlank()) {
                        Text(
                            "@$tag",
                            color = extra.muted,
                            fontSize = 14.sp
                        )
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    // Only a presenceLine exactly equal to this literal gets the primary colour;
                    // every other text, including any other wording from PresenceFormatter, is
                    // muted.
                    Text(
                        presenceLine,
                        color = if (presenceLine == "в сети") colorScheme.primary else extra.muted,
                        fontSize = 13.sp
                    )
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(extra.navBar)
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Stays visible but disabled while the user is blocked, and updates as soon as
                    // blockedState changes.
                    Button(
                        onClick = onMessageClick,
                        modifier = Modifier.weight(1f),
                        enabled = !blockedState,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = AccentPurple)
                    ) { Text("Написать") }
                    // The call button is composed only when a callback is given; when there is
                    // none, the message button fills the row alone.
                    if (onVoiceCallClick != null) {
                        Button(
                            onClick = onVoiceCallClick,
                            modifier = Modifier.weight(1f),
                            enabled = !blockedState,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = extra.inputField)
                        ) { Text("Звонок", color = colorScheme.onSurface) }
                    }
                }

                // Unlike the message and call buttons, the secret-chat button is removed entirely
                // while the user is blocked, not just disabled.
                if (onSecretChatClick != null && !blockedState) {
                    Button(
                        onClick = onSecretChatClick,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .padding(bottom = 8.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = extra.inputField)
                    ) { Text("Секретный чат", color = colorScheme.onSurface) }
                }

                // The error text sits under the buttons. The header above still shows the fallback
                // name, so the screen stays usable after a failed load.
                error?.let {
                    Text(
                        it,
                        color = colorScheme.error,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(16.dp)
                    )
                }

                Column(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp)
                ) {
                    // A blank bio skips the title, the group and the spacer together, so no empty
                    // section is left behind.
                    if (bio.isNotBlank()) {
                        ProfileSectionTitle("О себе")
                        ProfileSectionGroup {
                            Text(
                                bio,
                                color = colorScheme.onSurface,
                                fontSize = 14.sp,
                                lineHeight = 20.sp,
                                modifier = Modifier.padding(14.dp)
                            )
                        }
                        Spacer(modifier = Modifier.height(16.dp))
                    }

                    ProfileSectionTitle("Действия")
                    ProfileSectionGroup {
                        // Needs only userId, so sharing is offered even without a conversation or
                        // after a failed load.
                        ProfileSectionRow(
                            label = "Поделиться профилем",
                            onClick = { shareProfile(context, userId) }
                        )
                        // Shared media needs both a callback and a real conversation; either one
                        // missing hides the row and its divider.
                        if (onSharedMediaClick != null && conversationId > 0) {
                            ProfileSectionDivider()
                            ProfileSectionRow(
                                label = "Общие медиа",
                                onClick = onSharedMediaClick
                            )
                        }
                        // Notifications and pinning apply to a conversation, so both rows and
                        // their dividers appear only for a positive conversationId.
                        if (conversationId > 0) {
                            ProfileSectionDivider()
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 14.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    "Уведомления",
                                    color = colorScheme.onSurface,
                                    modifier = Modifier.weight(1f)
                                )
                                // The switch shows notifications on, which is the opposite of
                                // muted. Turning it off passes enabled=false, so newMuted is true.
                                // The switch does not move until the server confirms.
                                Switch(
                                    checked = !muted,
                                    onCheckedChange = { enabled ->
                                        val newMuted = !enabled
                                        scope.launch {
                                            try {
                                                val response = RetrofitClient.api.muteConversation(
                                                    authToken,
                                                    conversationId,
                                                    MutePinRequest(muted = newMuted)
                                                )
                                                // A failing status leaves muted unchanged, so the
                                                // switch stays where it was, the same as when an
                                                // exception is caught.
                                                if (response.isSuccessful) muted = newMuted
                                            } catch (_: Exception) {
                                                // the switch keeps its previous state when the request fails
                                            }
                                        }
                                    },
                                    colors = SwitchDefaults.colors(checkedTrackColor = AccentPurple)
                                )
                            }
                            ProfileSectionDivider()
                            ProfileSectionRow(
                                label = if (pinned) "Открепить чат" else "Закрепить чат",
                                onClick = {
                                    scope.launch {
                                        try {
                                            // pinned is read when the coroutine starts, so the
                                            // request asks for the opposite of the state shown at
                                            // that moment.
                                            val newPinned = !pinned
                                            val response = RetrofitClient.api.pinConversation(
                                                authToken,
                                                conversationId,
                                                MutePinRequest(pinned = newPinned)
                                            )
                                            // The row label flips between pin and unpin only after
                                            // a successful response.
                                            if (response.isSuccessful) pinned = newPinned
                                        } catch (_: Exception) {
                                            // the pin state stays unchanged when the request fails
                                        }
                                    }
                                }
                            )
                            // This divider comes before the block row, which is always present
                            // whether or not there is a conversation.
                            ProfileSectionDivider()
                        }
                        // Only blocking gets the danger style. Unblocking sends its request at
                        // once, while blocking first asks for confirmation through the dialog.
                        ProfileSectionRow(
                            label = if (blockedState) "Разблокировать" else "Заблокировать",
                            danger = !blockedState,
                            onClick = {
                                if (blockedState) {
                                    scope.launch {
                                        try {
                                            val response = RetrofitClient.api.unblockUser(authToken, userId)
                                            // A failing status or an exception leaves the user
                                            // shown as blocked, with the message button still
                                            // disabled.
                                            if (response.isSuccessful) blockedState = false
                                        } catch (_: Exception) {
                                            // the user stays blocked when the request fails
                                        }
                                    }
                                } else {
                                    showBlockDialog = true
                                }
                            }
                        )
                        ProfileSectionDivider()
                        // Each time the report dialog opens, it starts with an empty reason and
                        // clears the last report outcome.
                        ProfileSectionRow(
                            label = "Пожаловаться",
                            danger = true,
                            onClick = {
                                reportReason = ""
                                infoMessage = null
                                showReportDialog = true
                            }
                        )
                    }

                    // Shows the result of the last report attempt, success or failure, under the
                    // actions group.
                    infoMessage?.let { msg ->
                        Text(
                            msg,
                            color = colorScheme.primary,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(top = 8.dp)
                        )
                    }
                }

                if (showReportDialog) {
                    AlertDialog(
                        onDismissRequest = { if (!sending) showReportDialog = false },
                        title = { Text("Пожаловаться пользователю") },
                        text = {
                            Column {
                                Text(
                                    "Опишите причину жалобы (необязательно)",
                                    color = extra.muted,
                                    fontSize = 13.sp
                                )
                                OutlinedTextField(
                                    value = reportReason,
                                    onValueChange = { reportReason = it.take(1000) },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(top = 8.dp),
                                    minLines = 3
                                )
                            }
                        },
                        confirmButton = {
                            TextButton(
                                onClick = {
                                    scope.launch {
                                        // A second tap can launch another coroutine before
                                        // recomposition disables the button; this check makes that
                                        // second coroutine return without sending.
                                        if (sending) return@launch
                                        sending = true
                                        try {
                                            val response = RetrofitClient.api.reportUser(
                                                authToken,
                                                userId,
                                                ReportUserRequest(message = reportReason)
                                            )
                                            // On success the dialog closes and the reason is
                                            // cleared. On failure the dialog stays open with the
                                            // reason kept, and the message is written to
                                            // infoMessage, which shows under the actions group.
                                            if (response.isSuccessful) {
                                                reportReason = ""
                                                infoMessage = "Жалоба отправлена."
                                                showReportDialog = false
                                            } else {
                                                infoMessage = userVisibleHttpError(
                                                    response.code(),
                                                    "Не удалось отправить жалобу"
                                                )
                                            }
                                        } catch (_: Exception) {
                                            infoMessage = "Нет соединения"
                                        } finally {
                                            // The finally block clears the flag after success, an
                                            // error status, an exception or cancellation, so the
                                            // buttons are enabled again.
                                            sending = false
                                        }
                                    }
                                },
                                enabled = !sending
                            ) {
                                // The confirm label becomes an ellipsis while the request is in
                                // flight.
                                Text(
                                    if (sending) "…" else "Отправить",
                                    color = colorScheme.error
                                )
                            }
                        },
                        dismissButton = {
                            TextButton(onClick = { showReportDialog = false }, enabled = !sending) {
                                Text("Отмена")
                            }
                        }
                    )
                }

                if (showBlockDialog) {
                    AlertDialog(
                        onDismissRequest = { showBlockDialog = false },
                        title = { Text("Заблокировать пользователя?") },
                        text = {
                            Text("Пользователь не сможет писать вам из своих контактов.")
                        },
                        confirmButton = {
                            TextButton(
                                onClick = {
                                    showBlockDialog = false
                                    scope.launch {
                                        try {
                                            // The dialog has already closed before this request
                                            // starts. A failing status or an exception leaves
                                            // blockedState false, with no message shown.
                                            val response = RetrofitClient.api.blockUser(authToken, userId)
                                            if (response.isSuccessful) blockedState = true
                                        } catch (_: Exception) {
                                            // the user stays unblocked when the request fails
                                        }
                                    }
                                }
                            ) {
                                Text("Заблокировать", color = colorScheme.error)
                            }
                        },
                        dismissButton = {
                            TextButton(onClick = { showBlockDialog = false }) {
                                Text("Отмена")
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Draws a full-width bar in the nav-bar colour, with a back text button followed by the title.
 */
@Composable
fun RowTopBar(title: String, onBackClick: () -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    val extra = RLGramTheme.extra
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(extra.navBar)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(onClick = onBackClick) {
            // The back arrow is a text glyph inside a TextButton, so its size follows fontSize
            // rather than an icon size.
            Text("‹", color = colorScheme.onSurface, fontSize = 28.sp)
        }
        Text(title, color = colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
