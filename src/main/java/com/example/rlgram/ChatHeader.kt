/*
 * Builds a chat screen's top bar and the two text bubbles shown in the message list. ChatHeader
 * lays out a back button, then a group tile or a user avatar, then a title column with the name
 * and at most one status line, then optional search and call buttons. The sender and recipient
 * bubbles share bubbleCornerShape. It picks corner radii from which side the message is on and
 * where it sits in a run of messages. Colors come from MaterialTheme.colorScheme and
 * RLGramTheme.extra.
 */
package com.example.rlgram

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.rlgram.chat.BubbleGroupPosition
import com.example.rlgram.ui.UserAvatar
import com.example.rlgram.ui.UsernameWithPremiumBadge
import com.example.rlgram.ui.theme.RLGramTheme
import com.example.rlgram.ui.theme.RecordRed

/**
 * Each nullable callback also acts as a switch. When it is null, the matching button is left out,
 * or the avatar and title are not clickable. avatarUsername defaults to username, so the avatar is
 * keyed on the chat title unless a separate name is passed.
 */
@Composable
fun ChatHeader(
    username: String,
    presenceSubtitle: String? = null,
    networkStatus: String? = null,
    avatarUsername: String = username,
    avatarUrl: String? = null,
    authToken: String = "",
    isGroup: Boolean = false,
    isSecret: Boolean = false,
    isPremium: Boolean = false,
    premiumBadgeStyle: String? = null,
    onBackClick: () -> Unit,
    onProfileClick: (() -> Unit)? = null,
    onVoiceCallClick: (() -> Unit)? = null,
    onVideoCallClick: (() -> Unit)? = null,
    onSearchClick: (() -> Unit)? = null
) {
    val colorScheme = MaterialTheme.colorScheme
    val extra = RLGramTheme.extra
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(extra.navBar)
            .padding(horizontal = 2.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(
            onClick = onBackClick,
            contentPadding = PaddingValues(8.dp)
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Назад",
                tint = colorScheme.onSurface
            )
        }
        // Groups get a fixed icon tile instead of an avatar. The tile has no click handler, but
        // the title column below still receives onProfileClick.
        if (isGroup) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Filled.Group,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colorScheme.primary
                )
            }
        } else {
            // The clickable is chained after size, so the touch area is the 36 dp avatar itself.
            val avClick = if (onProfileClick != null) Modifier.clickable(onClick = onProfileClick) else Modifier
            UserAvatar(
                username = avatarUsername,
                avatarUrl = avatarUrl,
                modifier = Modifier.size(36.dp).then(avClick),
                authToken = authToken
            )
        }
        Spacer(modifier = Modifier.width(10.dp))
        // Weight 1f gives the title column all the width left over after the fixed-size items.
        // This pushes the action buttons to the row's end.
        val nameClick = if (onProfileClick != null) Modifier.clickable(onClick = onProfileClick) else Modifier
        Column(
            modifier = Modifier.weight(1f).then(nameClick),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (isSecret) {
                    Text("🔒 ", fontSize = 13.sp)
                }
                // Group titles are plain text, so isPremium and premiumBadgeStyle have no effect
                // when isGroup is true.
                if (isGroup) {
                    Text(
                        text = username,
                        color = colorScheme.onSurface,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                } else {
                    UsernameWithPremiumBadge(
                        name = username,
                        isPremium = isPremium,
                        badgeStyle = premiumBadgeStyle,
                        nameFontSize = 15.sp,
                        nameFontWeight = FontWeight.SemiBold,
                        nameColor = colorScheme.onSurface
                    )
                }
            }
            // Only one subtitle line is shown, and a non-blank networkStatus takes priority over
            // presence. Blank strings count as absent. For example, networkStatus " " with
            // presenceSubtitle "в сети" shows the presence line. If both are null or blank, the
            // column holds only the name.
            if (!networkStatus.isNullOrBlank()) {
                Text(
                    text = networkStatus,
                    color = RecordRed,
                    fontSize = 11.sp
                )
            } else if (!presenceSubtitle.isNullOrBlank()) {
                // The color match is exact. The subtitle must equal one of these two strings,
                // including the single ellipsis character, to get the primary color. Any other
                // text is drawn in extra.muted.
                Text(
                    text = presenceSubtitle,
                    color = when (presenceSubtitle) {
                        "печатает…", "в сети" -> colorScheme.primary
                        else -> extra.muted
                    },
                    fontSize = 11.sp
                )
            }
        }
        // The buttons appear in the order search, voice call, video call, and each one is composed
        // only when its callback is non-null.
        if (onSearchClick != null) {
            IconButton(onClick = onSearchClick) {
                Icon(
                    Icons.Filled.Search,
                    contentDescription = "Поиск",
                    modifier = Modifier.size(22.dp),
                    tint = colorScheme.onSurface
                )
            }
        }
        if (onVoiceCallClick != null) {
            IconButton(onClick = onVoiceCallClick) {
                Icon(
                    Icons.Filled.Call,
                    contentDescription = "Аудиозвонок",
                    modifier = Modifier.size(22.dp),
                    tint = colorScheme.onSurface
                )
            }
        }
        if (onVideoCallClick != null) {
            IconButton(onClick = onVideoCallClick) {
                Icon(
                    Icons.Filled.Videocam,
                    contentDescription = "Видеозвонок",
                    modifier = Modifier.size(22.dp),
                    tint = colorScheme.onSurface
                )
            }
        }
    }
}

/**
 * RoundedCornerShape takes topStart, topEnd, bottomEnd, bottomStart, with 16 dp for round corners
 * and 4 dp for tight ones. In every position, own bubbles keep bottomStart at 4 dp and topEnd at
 * 16 dp. A MIDDLE own bubble, for example, gets 4, 16, 4, 4. For other bubbles, MIDDLE is tight on
 * all four corners. The when expressions have no else branch, so a new BubbleGroupPosition value
 * will not compile until both tables cover it.
 */
private fun bubbleCornerShape(isMine: Boolean, position: BubbleGroupPosition): RoundedCornerShape {
    val r = 16.dp
    val tight = 4.dp
    return if (isMine) {
        when (position) {
            BubbleGroupPosition.SINGLE -> RoundedCornerShape(r, r, r, tight)
            BubbleGroupPosition.FIRST -> RoundedCornerShape(r, r, tight, tight)
            BubbleGroupPosition.MIDDLE -> RoundedCornerShape(tight, r, tight, tight)
            BubbleGroupPosition.LAST -> RoundedCornerShape(tight, r, r, tight)
        }
    } else {
        when (position) {
            BubbleGroupPosition.SINGLE -> RoundedCornerShape(r, r, tight, r)
            BubbleGroupPosition.FIRST -> RoundedCornerShape(r, r, tight, tight)
            BubbleGroupPosition.MIDDLE -> RoundedCornerShape(tight, tight, tight, tight)
            BubbleGroupPosition.LAST -> RoundedCornerShape(tight, tight, r, tight)
        }
    }
}

/**
 * Shows the user's own message, aligned to the row's end. The failed flag only swaps the
 * background to extra.failedBubble, and the text color stays bubbleMineText in both states.
 */
@Composable
fun SenderMessageBubble(
    text: String,
    failed: Boolean = false,
    groupPosition: BubbleGroupPosition = BubbleGroupPosition.SINGLE
) {
    val extra = RLGramTheme.extra
    // Passing true selects the own-message corner table.
    val shape = bubbleCornerShape(true, groupPosition)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = text,
            modifier = Modifier
                .widthIn(max = 280.dp)
                .background(if (failed) extra.failedBubble else extra.bubbleMine, shape)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            color = extra.bubbleMineText,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp
        )
    }
}

/**
 * Mirror of SenderMessageBubble for incoming messages. It is aligned to the row's start, uses the
 * bubbleOther colors, and has no failed state.
 */
@Composable
fun RecipientMessageBubble(
    text: String,
    groupPosition: BubbleGroupPosition = BubbleGroupPosition.SINGLE
) {
    val extra = RLGramTheme.extra
    // Passing false selects the incoming-message corner table, so a run of incoming bubbles gets
    // different tight corners than the same run of own bubbles.
    val shape = bubbleCornerShape(false, groupPosition)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = text,
            modifier = Modifier
                .widthIn(max = 280.dp)
                .background(extra.bubbleOther, shape)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            color = extra.bubbleOtherText,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp
        )
    }
}
