/*
 * Draws the PIN entry screen and unlocks the app when a PIN passes the check. The PIN text, the
 * error line and the checking flag are remembered state. submit reads this state, runs the check
 * in a coroutine from the composition's scope and writes the result back, which recomposes the
 * field, the error text and the button. On a match, the unlocked state is recorded with PinManager
 * before onUnlocked is called.
 */
package com.example.rlgram.security

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.rlgram.ui.theme.RLGramTheme
import kotlinx.coroutines.launch

/**
 * The PIN lock. A PIN is checked against the PINs stored on this device, then, when none matches,
 * against the server. The app PIN unlocks as usual; the mode reported is "decoy" for the decoy PIN
 * and "deleted" for the delete PIN.
 */
@Composable
fun PinLockScreen(authToken: String, onUnlocked: (mode: String) -> Unit, onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val extra = RLGramTheme.extra
    val pin = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val checking = remember { mutableStateOf(false) }

    fun submit() {
        val entered = pin.value
        // Returns without checking when the PIN is empty or while an earlier check still has
        // checking set.
        if (entered.isEmpty() || checking.value) return
        scope.launch {
            checking.value = true
            // Local types are tried in the order app, decoy, delete, and the first match wins. The
            // server is asked only about the app PIN, and an exception there gives null, which
            // counts as a wrong PIN.
            val type = listOf("app", "decoy", "delete").firstOrNull { PinManager.verifyLocal(context, it, entered) }
                ?: runCatching { PinManager.verifyRemote(authToken, "app", entered) }.getOrNull()
            // The flag is cleared before the result is handled, so the button is enabled again
            // after either outcome.
            checking.value = false
            if (type == null) {
                error.value = "Неверный PIN"
                // A wrong PIN empties the field, so the next attempt starts from nothing.
                pin.value = ""
            } else {
                PinManager.setUnlocked(context, true)
                // Only "delete" is renamed. "app", "decoy" or a type returned by the server is
                // passed on unchanged.
                onUnlocked(if (type == "delete") "deleted" else type)
            }
        }
    }

    Column(
        Modifier.fillMaxSize().background(extra.scaffold).padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Введите PIN", color = MaterialTheme.colorScheme.onSurface, fontSize = 22.sp)
        OutlinedTextField(
            value = pin.value,
            onValueChange = { value -> pin.value = value.filter { it.isDigit() }.take(8); error.value = null },
            modifier = Modifier.padding(vertical = 16.dp),
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            placeholder = { Text("PIN") },
        )
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The button is disabled while checking is set, and submit checks the same flag.
        Button(onClick = { submit() }, enabled = !checking.value, modifier = Modifier.padding(top = 8.dp)) { Text("Разблокировать") }
        TextButton(onClick = onLogout) { Text("Выйти из аккаунта", color = extra.muted) }
    }
}
