/*
 * Renders chat-list UI in Compose: `DialogListRow` draws one chat row, and `NewMessageSheet` is a
 * bottom sheet for starting a conversation. `DialogListRow` is stateless; everything it shows
 * comes from its parameters, and taps go out through `onClick` and the optional `onMenuClick`.
 * `NewMessageSheet` keeps its own remembered state: the query text, a searching flag and the
 * result list. A button launches a coroutine that calls `RetrofitClient.api.searchUsers` and
 * stores the returned users. Tapping a result calls `onOpenChat`, and the bottom button hands
 * clipboard text to `onToken`; the caller closes the sheet through `onDismiss`.
 */
package com.example.rlgram.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.SessionTokenHolder
import com.example.rlgram.network.UserDto
import com.example.rlgram.ui.theme.RLGramTheme
import com.example.rlgram.ui.theme.AccentPurple
import kotlinx.coroutines.launch

/**
 * A single row in the custom RLGram chats list.
 */
@Composable
internal fun DialogListRow(
    username: String,
    isGroup: Boolean,
    avatarUrl: String?,
    authToken: String,
    time: String,
    lastMessage: String,
    unreadCount: Int,
    pinned: Boolean = false,
    muted: Boolean = false,
    isPremium: Boolean = false,
    badgeStyle: String? = null,
    memberCount: Int = 0,
    onClick: () -> Unit,
    onMenuClick: (() -> Unit)? = null
) {
    val colorScheme = MaterialTheme.colorScheme

    // `isUnread` drives four things together: the time colour, the preview colour, the preview
    // weight and whether the count badge appears at all.
    val isUnread = unreadCount > 0
    val extra = RLGramTheme.extra

    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Avatar
            if (isGroup) {
                // Groups with a non-blank avatar URL use `UserAvatar`. Groups without one get a
                // 44dp rounded-square placeholder icon. Non-group rows always go through
                // `UserAvatar`, passing `avatarUrl` through even when it is null.
                if (!avatarUrl.isNullOrBlank()) {
                    UserAvatar(
                        username = username,
                        avatarUrl = avatarUrl,
                        modifier = Modifier.size(44.dp),
                        authToken = authToken
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(colorScheme.surfaceVariant),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Filled.GroupAdd,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = colorScheme.primary
                        )
                    }
                }
            } else {
                UserAvatar(
                    username = username,
                    avatarUrl = avatarUrl,
                    modifier = Modifier.size(44.dp),
                    authToken = authToken
                )
            }

            Spacer(Modifier.width(12.dp))

            // `weight(1f)` gives this text column all width left between the avatar and the
            // optional menu button, so long names and previews shrink here rather than pushing the
            // button off-screen.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (pinned) {
                        Text(
                            text = "📌",
                            modifier = Modifier.padding(end = 4.dp),
                            fontSize = 12.sp
                        )
                    }
                    // The premium badge is forced off for groups even if `isPremium` is true. The
                    // name's `weight(1f)` pushes the time and mute marker to the right edge of the
                    // row.
                    UsernameWithPremiumBadge(
                        name = username,
                        isPremium = isPremium && !isGroup,
                        badgeStyle = badgeStyle,
                        nameFontSize = 15.sp,
                        nameFontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f)
                    )
                    // An empty `time` string hides the timestamp entirely instead of leaving a
                    // blank gap.
                    if (time.isNotEmpty()) {
                        Text(
                            text = time,
                            color = if (isUnread) colorScheme.primary else extra.mutedDim,
                            fontSize = 11.sp
                        )
                    }
                    if (muted) {
                        Text(
                            text = " 🔇",
                            color = extra.mutedDim,
                            fontSize = 11.sp
                        )
                    }
                }

                // The member-count line appears only for groups with a positive count, so the
                // default `memberCount = 0` hides it.
                if (isGroup && memberCount > 0) {
                    Text(
                        text = "$memberCount участников",
                        color = extra.mutedDim,
                        fontSize = 11.sp
                    )
                }

                Spacer(Modifier.height(2.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A blank preview, including whitespace-only text, is replaced with a fixed
                    // placeholder. `maxLines = 1` keeps every row the same height.
                    Text(
                        text = lastMessage.ifBlank { "Нет сообщений" },
                        modifier = Modifier.weight(1f),
                        color = if (isUnread) colorScheme.onSurface else extra.muted,
                        fontSize = 13.sp,
                        fontWeight = if (isUnread) FontWeight.Medium else FontWeight.Normal,
                        maxLines = 1
                    )
                    if (isUnread) {
                        Box(
                            modifier = Modifier
                                .padding(start = 6.dp)
                                .background(AccentPurple, RoundedCornerShape(10.dp))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The count is capped for width: 99 shows as "99", while 150 shows as
                            // "99+".
                            Text(
                                text = if (unreadCount > 99) "99+" else "$unreadCount",
                                color = Color.White,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }

            // The overflow button is composed only when a menu callback is supplied; otherwise the
            // text column takes that space.
            if (onMenuClick != null) {
                IconButton(
                    onClick = onMenuClick,
                    modifier = Modifier.size(32.dp)
                ) {
                    Icon(
                        Icons.Filled.MoreVert,
                        contentDescription = "Действия",
                        modifier = Modifier.size(18.dp),
                        tint = extra.muted
                    )
                }
            }
        }
        // The divider's 70dp start inset equals 14dp row padding + 44dp avatar + 12dp spacer. This
        // lines it up with the text column rather than the avatar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 70.dp)
                .height(1.dp)
                .background(colorScheme.outline.copy(alpha = 0.2f))
        )
    }
}


@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NewMessageSheet(
    onDismiss: () -> Unit,
    onToken: (String) -> Unit,
    onOpenChat: (username: String, firstName: String) -> Unit
) {
    val clipboard = LocalClipboardManager.current
    val sheetState = rememberModalBottomSheetState()
    val colorScheme = MaterialTheme.colorScheme
    val extra = RLGramTheme.extra
    var query by remember { mutableStateOf("") }
    var searching by remember { mutableStateOf(false) }
    var results by remember { mutableStateOf<List<UserDto>>(emptyList()) }
    val scope = rememberCoroutineScope()

    // Marks the search as in flight, which disables the button, then replaces `results` wholesale.
    // `runCatching` turns a thrown network error into null, so a failure, or a response with no
    // body or users, leaves an empty list instead of the previous results.
    suspend fun doSearch() {
        searching = true
        // The query is read at call time, so edits made while a request is in flight do not affect
        // that request.
        val resp = runCatching { RetrofitClient.api.searchUsers(SessionTokenHolder.authorization, query) }.getOrNull()
        results = resp?.body()?.users.orEmpty()
        searching = false
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = colorScheme.surface) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp, top = 4.dp)
        ) {
            Text("Новое сообщение", color = colorScheme.onSurface, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(16.dp))

            // Public user search
            Text("Найти пользователя", color = extra.muted, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it.trimStart('@') },
                    singleLine = true,
                    label = { Text("@username или имя") },
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(8.dp))
                // The button is enabled only when the stripped query has at least two characters
                // and no search is running, which prevents overlapping requests. For example, "@a"
                // becomes "a" (length 1), so the button stays disabled.
                Button(
                    onClick = { scope.launch { doSearch() } },
                    enabled = query.length >= 2 && !searching
                ) { Text(if (searching) "…" else "🔍") }
            }

            if (results.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                // `weight(1f, fill = false)` combined with `heightIn(max = 280.dp)` lets the list
                // grow only as tall as its rows up to 280dp; beyond that it scrolls inside the
                // sheet.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 0.dp)
                        .weight(1f, fill = false)
                        .heightIn(max = 280.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // Each result row passes both `displayTag()` and `displayName()` to
                    // `onOpenChat`; the tag is also shown below the name with an '@' prefix.
                    results.forEach { user ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onOpenChat(user.displayTag(), user.displayName()) }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            UserAvatar(username = user.displayName(), avatarUrl = user.avatar_url,
                                modifier = Modifier.size(38.dp), authToken = "")
                            Spacer(Modifier.width(10.dp))
                            Column {
                                UsernameWithPremiumBadge(
                                    name = user.displayName(),
                                    isPremium = user.is_premium == true,
                                    badgeStyle = user.premium_badge_style,
                                    nameFontSize = 14.sp,
                                    nameFontWeight = FontWeight.SemiBold
                                )
                                Text("@${user.displayTag()}", color = extra.muted, fontSize = 12.sp)
                            }
                        }
                        // The 48dp divider inset equals the 38dp avatar plus the 10dp spacer,
                        // aligning it with the result's text.
                        Box(Modifier.fillMaxWidth().padding(start = 48.dp).height(1.dp).background(colorScheme.outline.copy(alpha = 0.2f)))
                    }
                }
            }

            Spacer(Modifier.height(20.dp))

            // Hidden ⚡ invite token
            Text("Или через приватный токен (для тайных чатов)", color = extra.muted, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = "",
                    onValueChange = {},
                    label = { Text(".rlgram_invite_token.txt") },
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
            }
            Spacer(Modifier.height(12.dp))
            // The clipboard is read when the button is tapped, not when the sheet opens. If the
            // clipboard holds no text, `onToken` receives an empty string, so the caller must
            // handle that case.
            Button(onClick = { onToken(clipboard.getText()?.text ?: "") }, modifier = Modifier.fillMaxWidth()) {
                Text("✅ Добавить")
            }
        }
    }
}
