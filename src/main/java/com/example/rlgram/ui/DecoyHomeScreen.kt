/*
 * Renders a decoy messaging screen driven by five pieces of remembered state: contacts, selected
 * slot, messages, contact title and a loading flag. One effect fills the contacts when the auth
 * token is set, and a second fetches messages whenever a slot is selected. The layout reads the
 * same state to pick the title and to show a spinner, the contact list or the message list.
 */
package com.example.rlgram.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.rlgram.RowTopBar
import com.example.rlgram.network.DecoyContactDto
import com.example.rlgram.network.DecoyMessageDto
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.ui.theme.RLGramTheme

// Loads the decoy contacts and, once a chat slot is picked, its messages;
// shows either the chat list or the message view of the selected chat.
@Composable
fun DecoyHomeScreen(authToken: String, onExit: () -> Unit) {
    val extra = RLGramTheme.extra
    val colorScheme = MaterialTheme.colorScheme
    val contacts = remember { mutableStateOf<List<DecoyContactDto>>(emptyList()) }
    val selectedSlot = remember { mutableStateOf<Int?>(null) }
    val messages = remember { mutableStateOf<List<DecoyMessageDto>>(emptyList()) }
    val contactTitle = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(true) }
    // Keyed on the token only, so the fetch repeats when the token changes. Any exception or
    // unsuccessful response leaves the contacts as they were, and the loading flag is still
    // cleared afterwards.
    LaunchedEffect(authToken) {
        isLoading.value = true
        try {
            val res = RetrofitClient.api.getDecoyContacts(authToken)
            if (res.isSuccessful) contacts.value = res.body()?.contacts ?: emptyList()
        } catch (e: Exception) {}
        isLoading.value = false
    }
    // A null slot exits early, so nothing loads until a contact is chosen. On failure the previous
    // messages and title remain in place.
    LaunchedEffect(selectedSlot.value, authToken) {
        val slot = selectedSlot.value ?: return@LaunchedEffect
        try {
            val res = RetrofitClient.api.getDecoyMessages(authToken, slot)
            if (res.isSuccessful) {
                messages.value = res.body()?.messages ?: emptyList()
                contactTitle.value = res.body()?.contactName ?: ""
            }
        } catch (e: Exception) {}
    }
    // Remembered against onExit so recomposition reuses the same handler. It receives the state
    // holders, not their values, so it can read or change the current selection.
    val onBack = remember(onExit) { { handleBackPress(onExit, selectedSlot, messages) } }

    Column(
        modifier = Modifier.fillMaxSize().background(extra.scaffold),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A blank contact name, such as the initial empty string before a response arrives, falls
        // back to the generic chat label.
        val title = if (selectedSlot.value == null) "Сообщения" else contactTitle.value.ifBlank { "Чат" }
        RowTopBar(title, onBack)
        // The spinner tracks only the contact fetch; the message view is shown while its own
        // request is still running.
        if (isLoading.value) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = colorScheme.primary)
            }
        } else if (selectedSlot.value == null) {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // The helper gets the mutable holders and the list scope, so it can emit rows and
                // update the selected slot from within the list.
                contactItems(
                    contacts = contacts,
                    selectedSlot = selectedSlot,
                    scope = this
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                messageItems(
                    messages = messages,
                    colors = extra,
                    scheme = colorScheme,
                    scope = this
                )
            }
        }
    }
}
