package com.example.rlgram.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.rlgram.RowTopBar
import com.example.rlgram.ui.theme.RLGramTheme
import kotlinx.coroutines.launch

@Composable fun SpecialPinScreen(
    authToken: String, 
    onBackClick: () -> Unit,
) {
    val colors = RLGramTheme.extra
    val colorScheme = MaterialTheme.colorScheme
    val context = androidx.compose.ui.platform.LocalContext.current
    // This scope is tied to the composition, so leaving the screen cancels any save still running,
    // and its status is never shown.
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    val decoyPinState = remember { mutableStateOf("") }
    val deletePinState = remember { mutableStateOf("") }
    var decoyPin by decoyPinState
    var deletePin by deletePinState
    // A null status hides the message line. Both sections write to this one field, so only the
    // most recent result is visible.
    var status by remember { mutableStateOf<String?>(null) }
    var showDeleteConfirm by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.scaffold)
    ) {
        RowTopBar("Спец-PIN", onBackClick)
        Column(modifier = Modifier.verticalScroll(androidx.compose.foundation.rememberScrollState()).padding(16.dp)) {
            Text(
                "Decoy-PIN открывает фейковый аккаунт. Delete-PIN удаляет профиль без подтверждения пароля.",
                color = colors.muted, fontSize = 13.sp, lineHeight = 18.sp
            )
            Spacer(modifier = Modifier.height(16.dp))

            ProfileSectionTitle("PIN фейк-аккаунта")
            ProfileSectionGroup {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("4–8 цифр", fontSize = 12.sp)
                    Spacer(modifier = Modifier.height(6.dp))
                    // Non-digits are dropped and the result is cut to 8 characters. For example,
                    // pasting "12a3456789" leaves "12345678". Because of this, only the 4-digit
                    // lower bound can fail validation.
                    OutlinedTextField(
                        value = decoyPin,
                        onValueChange = { decoyPin = it.filter { ch -> ch.isDigit() }.take(8) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Button(
                        onClick = {
                            if (decoyPin.length !in 4..8) {
                                status = "PIN должен быть 4–8 цифр"; return@Button
                            }
                            // The PIN goes to the server, which needs Premium for it, and then to this
                            // device's PIN store, so the lock screen opens the decoy account with it.
                            scope.launch { status = savePin { saveDecoyPin(authToken, context, decoyPinState, it) } }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Сохранить Decoy-PIN") }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))
            ProfileSectionTitle("PIN удаления профиля")
            ProfileSectionGroup {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("4–8 цифр", fontSize = 12.sp)
                    Spacer(modifier = Modifier.height(6.dp))
                    OutlinedTextField(
                        value = deletePin,
                        onValueChange = { deletePin = it.filter { ch -> ch.isDigit() }.take(8) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    // Saving happens only after the confirmation dialog
                    Button(
                        onClick = { showDeleteConfirm = true },
                        colors = ButtonDefaults.buttonColors(containerColor = colorScheme.error),
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Сохранить Delete-PIN") }
                }
            }

            // An empty string would still render here. Only null hides the message.
            status?.let {
                Text(it, color = colorScheme.primary, modifier = Modifier.padding(top = 12.dp))
            }
        }
    }

    // The dialog closes before the PIN is checked. A too-short PIN therefore still dismisses it
    // and only sets the status text.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm = false
                    if (deletePin.length !in 4..8) {
                        status = "PIN должен быть 4–8 цифр"; return@TextButton
                    }
                    scope.launch { status = savePin { saveDeletePin(authToken, context, deletePinState, it) } }
                }) { Text("ОК", color = colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) { Text("Отмена") }
            },
            title = { Text("Подтверждение") },
            text = { Text("Удалить профиль без пароля?") }
        )
    }
}

/** Runs a PIN save that reports into a status holder and returns the status it left. */
private suspend fun savePin(save: suspend (MutableState<String>) -> Unit): String {
    val status = mutableStateOf("")
    return try {
        save(status)
        status.value
    } catch (e: Exception) {
        "Нет соединения"
    }
}
