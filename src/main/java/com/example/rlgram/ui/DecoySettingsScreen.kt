/*
 * Builds a Compose screen where the user names five decoy contacts for a token and keeps them in
 * step with the server through RetrofitClient.api. The contacts, a flag for whether they can be
 * read, and two error messages live in remembered state. refresh fills the five slots on entry and
 * again on "Обновить", and the text fields edit the names held in that state. "Сохранить контакты"
 * sends the whole list and then reads it back. A failed read clears the list and hides the fields,
 * while a failed save only shows an error and keeps the edits.
 */
package com.example.rlgram.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.rlgram.network.DecoyContactDto
import com.example.rlgram.RowTopBar
import com.example.rlgram.network.DecoyContactsUpdateRequest
import com.example.rlgram.network.RetrofitClient
import androidx.compose.material3.Button
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.unit.sp
import com.example.rlgram.ui.theme.RLGramTheme
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.launch

/**
 * Thin accessors, so every read and write of these two states passes through one place.
 */
private fun readEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun writeEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readContacts(state: MutableState<List<DecoyContactDto>>): List<DecoyContactDto> = state.value

private fun writeContacts(state: MutableState<List<DecoyContactDto>>, value: List<DecoyContactDto>) {
    state.value = value
}

@Composable
fun DecoySettingsScreen(
    initialToken: String,
    onBack: () -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    // Set only by the save action, and shown under the top bar rather than inside the card.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Loaded on entry, like a press of "Обновить"; fields appear after a successful load or save.
    val contacts = remember { mutableStateOf<List<DecoyContactDto>>(emptyList()) }
    // Starts true, but no fields appear until a load fills contacts, because the list starts
    // empty.
    val canRead = remember { mutableStateOf(true) }
    val readError = remember { mutableStateOf<String?>(null) }

    // Reads the server's decoy contacts, sorted by slot.
    suspend fun refresh() {
        // A null body, as on a non-2xx response, makes !! throw. runCatching turns that, and any
        // network exception, into a failure.
        val resp = runCatching { RetrofitClient.api.getDecoyContacts(initialToken).body()!!.contacts }
        if (resp.isSuccess) {
            // The screen offers five slots in slot order; a slot the server has no name for starts
            // empty (the server keeps only named contacts).
            val loaded = resp.getOrNull().orEmpty()
            // Example: if the server returns slots 1 and 3, the result has five entries with slots
            // 0, 2 and 4 holding empty names. Slots outside 0..4 are dropped, and for a duplicate
            // slot the first match wins.
            writeContacts(contacts, (0 until 5).map { slot -> loaded.find { it.slotIndex == slot } ?: DecoyContactDto(slot, "") })
            readError.value = null
            writeEnabled(canRead, true)
        } else {
            writeContacts(contacts, emptyList())
            readError.value = "Список приманок сейчас недоступен"
            writeEnabled(canRead, false)
        }
    }
    // Keyed on the token, so a new token cancels the running load and starts another.
    LaunchedEffect(initialToken) { refresh() }

    // The whole screen scrolls, including the top bar, the card and the buttons.
    Column(Modifier.fillMaxSize().background(RLGramTheme.extra.scaffold).verticalScroll(rememberScrollState())) {
    RowTopBar("Фейк-аккаунт", onBack)
    errorMessage.value?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
    PremiumSectionCard(
        title = "Настройка контактов-приманок",
        subtitle = "Выберите имена 5 prekey-контактов. Сообщения доступны в Trash"
    ) {
        if (readEnabled(canRead)) {
            readContacts(contacts).forEachIndexed { index, contact ->
                if (index > 0) ProfileSectionDivider()
                OutlinedTextField(
                    value = contact.contactName,
                    onValueChange = { newName ->
                        // Only the edited slot changes; names are capped at 32 characters
                        val next = readContacts(contacts).map {
                            // Matches by slotIndex rather than list position, so editing one field
                            // leaves the others as they are.
                            if (it.slotIndex == contact.slotIndex) {
                                // A pasted 40-character name keeps only its first 32 characters.
                                it.copy(contactName = newName.take(32))
                            } else {
                                it
                            }
                        }
                        writeContacts(contacts, next)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    label = { Text("Контакт ${contact.slotIndex + 1}") },
                    singleLine = true
                )
            }
        }
        // Shown whatever canRead is, since a failed refresh is what turns the fields off.
        readError.value?.let { error ->
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(12.dp)
            )
        }

        ProfileSectionDivider()
        ProfileSectionTitle("Управление контактами")
        Column(modifier = Modifier.padding(bottom = 8.dp)) {
            // Clears the old read error at once. canRead and the fields stay as they are until the
            // new result arrives.
            PrimaryActionButton(
                text = "Обновить",
                onClick = {
                    readError.value = null
                    coroutineScope.launch { refresh() }
                }
            )
            PrimaryActionButton(
                text = "Сохранить контакты",
                onClick = {
                    coroutineScope.launch {
                        // Clears any earlier save error before the request starts.
                        errorMessage.value = null
                        // Sends all current entries, including empty names.
                        val payload = contacts.value.map { contact ->
                            DecoyContactDto(
                                slotIndex = contact.slotIndex,
                                contactName = contact.contactName
                            )
                        }
                        // The server's list, read back after the save.
                        val resp = runCatching {
                            // check throws when the update is not 2xx, so the read-back is skipped
                            // and the save error is shown.
                            check(RetrofitClient.api.updateDecoyContacts(initialToken, DecoyContactsUpdateRequest(payload)).isSuccessful)
                            RetrofitClient.api.getDecoyContacts(initialToken).body()!!.contacts
                        }
                        if (resp.isSuccess) {
                            errorMessage.value = null
                            // Unlike refresh, this does not pad to five slots, so the fields shown
                            // follow whatever entries the server returns. It also re-enables the
                            // fields after an earlier failed read.
                            writeContacts(contacts, resp.getOrNull().orEmpty().sortedBy { it.slotIndex })
                            writeEnabled(canRead, true)
                        } else {
                            errorMessage.value = "Не удалось сохранить приманки"
                        }
                    }
                }
            )
        }

    }
    }
}

/** A titled card of the premium screens. */
@Composable
private fun PremiumSectionCard(title: String, subtitle: String, content: @Composable () -> Unit) {
    // Shows the title, then the muted 13sp subtitle, then the content inside ProfileSectionGroup.
    Column(Modifier.padding(16.dp)) {
        ProfileSectionTitle(title)
        Text(subtitle, color = RLGramTheme.extra.muted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
        ProfileSectionGroup(content = content)
    }
}

@Composable
private fun PrimaryActionButton(text: String, onClick: () -> Unit) {
    // Full width with small padding, so stacked buttons line up with the text fields above them.
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp)) { Text(text) }
}
