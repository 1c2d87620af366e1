package com.example.rlgram.ui

import com.example.rlgram.network.DecoyContactsUpdateRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.rlgram.RowTopBar
import com.example.rlgram.network.DecoyContactDto
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.ui.theme.RLGramTheme
import com.example.rlgram.ui.theme.AccentPurple

// Loads the decoy contacts and shows either a loading indicator or the contact list with the PIN button.
@Composable
fun DecoyContactsScreen(authToken: String, onBackClick: () -> Unit) {
    val extra = RLGramTheme.extra
    val scheme = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var contacts by remember { mutableStateOf<List<DecoyContactDto>>(emptyList()) }
    var message by remember { mutableStateOf<String?>(null) }

    // Keyed on authToken, so a new token restarts the load and shows the spinner again.
    LaunchedEffect(authToken) {
        loading = true
        val response = try {
            RetrofitClient.api.getDecoyContacts(authToken)
        } catch (_: Exception) {
            // A failed request ends loading with a message: contacts keep their previous value
            // (empty on first load).
            message = "Нет соединения"
            loading = false
            return@LaunchedEffect
        }
        try {
            // A non-successful response leaves contacts unchanged and says so; a missing body or
            // missing list becomes an empty list.
            if (response.isSuccessful) contacts = response.body()?.contacts.orEmpty()
            else message = "Не удалось загрузить контакты"
        } catch (_: Exception) {
        }
        loading = false
    }

    Column(modifier = Modifier.fillMaxSize().background(extra.scaffold)) {
        RowTopBar("Фейк-аккаунт", onBackClick)

        if (loading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = scheme.primary) }
            // While loading, only the top bar and the spinner are drawn; the rest of the column is
            // skipped.
            return@Column
        }

        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = "4 контакта и шаблоны переписки. Открываются по decoy-PIN.",
                color = extra.muted,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )

            Spacer(modifier = Modifier.height(16.dp))
            ProfileSectionTitle("Контакты")
            ProfileSectionGroup {
                contactsContent(contacts)
            }

            // The click passes the contacts held at that moment, and the handler reports its
            // result through message.
            Button(
                onClick = { onPinClick(scope = scope, authToken = authToken, contacts = contacts, setMessage = { message = it }) },
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AccentPurple)
            ) { Text("Создать PIN обмана") }

            // Nothing is drawn until the load or the PIN handler sets a message.
            message?.let {
                Text(text = it, modifier = Modifier.padding(top = 12.dp), color = scheme.primary)
            }
        }
    }
}

/** The decoy contacts, one name per row. */
@Composable
private fun contactsContent(contacts: List<DecoyContactDto>) {
    contacts.forEach { Text(it.contactName, Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) }
}

/** Saves the decoy contacts as listed; the decoy PIN itself is set on the special PIN screen. */
private fun onPinClick(scope: CoroutineScope, authToken: String, contacts: List<DecoyContactDto>, setMessage: (String?) -> Unit) {
    scope.launch {
        val saved = runCatching { RetrofitClient.api.updateDecoyContacts(authToken, DecoyContactsUpdateRequest(contacts)).isSuccessful }
        setMessage(if (saved.getOrDefault(false)) "Контакты сохранены" else "Не удалось сохранить")
    }
}
