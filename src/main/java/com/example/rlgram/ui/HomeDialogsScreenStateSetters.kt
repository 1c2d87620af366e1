/*
 * Wraps Compose state reads and writes for the home dialogs screen in small private helpers, plus
 * one icon composable for dialog rows. Readers return the current value of a State, and setters
 * assign a new value to a MutableState or MutableIntState, so Compose recomposes any composable
 * that read that state. Every helper is private, so only code in this file can call it.
 */
package com.example.rlgram.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.rlgram.data.SwipeSettings
import com.example.rlgram.network.DialogItemDto
import com.example.rlgram.network.NetworkUiState
import com.example.rlgram.network.UserDto
import com.example.rlgram.ui.theme.RLGramExtraColors

/**
 * Reading value inside a composable subscribes that composable to later changes of the settings.
 */
private fun readSwipeSettings(state: State<SwipeSettings>): SwipeSettings = state.value

private fun readNetworkState(state: State<NetworkUiState>): NetworkUiState = state.value

private fun setStatusText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDialogList(state: MutableState<List<DialogItemDto>>, list: List<DialogItemDto>) {
    state.value = list
}

private fun setPeerLabel(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPeerName(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Writing intValue stores the Int without boxing it.
 */
private fun setSelectedTab(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setUserList(state: MutableState<List<UserDto>>, list: List<UserDto>) {
    state.value = list
}

private fun setSearchText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setQueryText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFilterText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDialogFilter(state: MutableState<DialogListFilter>, value: DialogListFilter) {
    state.value = value
}

/** Trailing more-options icon of a dialog row. */
@Composable
private fun DialogListRowMoreIcon(colors: RLGramExtraColors) {
    // A null contentDescription makes accessibility services treat the icon as decorative.
    Icon(
        Icons.Filled.MoreVert,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = colors.mutedDim,
    )
}
