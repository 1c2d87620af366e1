/*
 * Draws two Premium-gated group switches, one for channel mode and one for hiding the member list,
 * each followed by a one-line caption, plus a "Premium needed" notice when Premium is off. A tap
 * never flips a switch locally: it hands the new value to onGroupSettingChanged, which sends a
 * GroupSettingsRequest in a coroutine on the given scope. The MutableState behind a switch is
 * written only after that request succeeds, so the shown value tracks what the server accepted.
 * Both switches share that one update path and differ only in which request field they set and
 * which state they own.
 */
package com.example.rlgram

import com.example.rlgram.network.GroupSettingsRequest
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.SessionTokenHolder
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.rlgram.ui.ProfileSectionDivider
import com.example.rlgram.ui.theme.RLGramExtraColors
import com.example.rlgram.ui.theme.AccentPurple
import kotlinx.coroutines.CoroutineScope

/**
 * Both members are private, so these rows and their update helper can be reached only from inside
 * this object.
 */
object GroupInfoSettingsRows {
    // Channel-mode and hidden-participants switches; both stay disabled without Premium.
    @Composable
    private fun groupInfoSettingsRows(
        colors: RLGramExtraColors,
        scope: CoroutineScope,
        chatTitle: String,
        columns: Int,
        columnCount: String,
        channelModeOn: MutableState<Boolean>,
        isPremium: MutableState<Boolean>,
        isForwardOn: MutableState<Boolean>,
        isCaptureOn: MutableState<Boolean>,
        isEmbedOn: MutableState<Boolean>,
        isInlineOn: MutableState<Boolean>,
        isUrlOn: MutableState<Boolean>,
        isWallMediaOn: MutableState<Boolean>,
        isWallViewOn: MutableState<Boolean>,
        isWallLinkOn: MutableState<Boolean>,
        isWallCommentsOn: MutableState<Boolean>,
        isWallRepostsOn: MutableState<Boolean>,
        participantsHidden: MutableState<Boolean>,
        isChannelMode: MutableState<Boolean>
    ) {
        // Each row puts a weighted text column on the left, which pushes the switch to the right
        // edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Title above a smaller, muted caption; the column takes all width the switch does not
            // use.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(text = "Режим канала")
                Text(
                    text = "Писать могут только админы",
                    color = colors.muted,
                    fontSize = 12.sp
                )
            }
            // checked reads channelModeOn.value, so the switch shows the new position only once
            // onGroupSettingChanged sets it. The remembered lambda is rebuilt only when scope,
            // chatTitle, columns or columnCount change. columns is passed as the conversation id,
            // and the request sets only channelMode.
            Switch(
                checked = channelModeOn.value,
                onCheckedChange = remember(scope, chatTitle, columns, columnCount) {
                    { checked: Boolean -> onGroupSettingChanged(scope, columns, GroupSettingsRequest(channelMode = checked), channelModeOn, checked) }
                },
                enabled = isPremium.value,
                colors = SwitchDefaults.colors(
                    checkedTrackColor = AccentPurple
                )
            )
        }
        // Separates the two switch rows.
        ProfileSectionDivider()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(text = "Скрыть участников")
                Text(
                    text = "Список виден только админам",
                    color = colors.muted,
                    fontSize = 12.sp
                )
            }
            // Same pattern as the channel-mode switch, but the request sets only hideMembers and
            // success writes participantsHidden.
            Switch(
                checked = participantsHidden.value,
                onCheckedChange = remember(scope, chatTitle, columns, columnCount) {
                    { checked: Boolean -> onGroupSettingChanged(scope, columns, GroupSettingsRequest(hideMembers = checked), participantsHidden, checked) }
                },
                enabled = isPremium.value,
                colors = SwitchDefaults.colors(
                    checkedTrackColor = AccentPurple
                )
            )
        }
        // Shown below both rows whenever isPremium is false, the same condition that disables the
        // two switches.
        if (!isPremium.value) {
            Text(
                text = "Нужен Premium",
                modifier = Modifier.padding(14.dp),
                color = colors.muted,
                fontSize = 12.sp
            )
        }
    }

    // The switch follows the server: the state changes once the group (conversationId) took it.
    private fun onGroupSettingChanged(scope: CoroutineScope, conversationId: Int, request: GroupSettingsRequest, state: MutableState<Boolean>, checked: Boolean) {
        // Runs in the caller's scope, so the request ends if that scope is cancelled.
        scope.launch {
            // Any exception thrown by the call becomes null here instead of escaping the
            // coroutine.
            val response = runCatching {
                RetrofitClient.api.updateGroupSettings(SessionTokenHolder.authorization, conversationId, request)
            }.getOrNull()
            // A null response or a non-2xx status leaves state untouched, so the switch stays
            // where it was.
            if (response?.isSuccessful == true) state.value = checked
        }
    }
}
