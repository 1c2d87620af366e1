/*
 * Renders the PIN and lock settings screen, keeping Compose state in step with values persisted
 * through PinManager. One LaunchedEffect reads the lock-on-background flag, the auto-lock timeout
 * and whether a local app PIN exists. The switch and the timeout options update that state at once
 * and write it back in a coroutine. The set/change and disable rows open one shared dialog in a
 * mode chosen by `disabling`. Its confirm button either runs SetPinTask with the shared state
 * holders or asks the server to disable the PIN, and then reloads `pinSet`.
 */
package com.example.rlgram.security

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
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
import com.example.rlgram.RowTopBar
import com.example.rlgram.SetPinTask
import com.example.rlgram.network.PinVerifyRequest
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.ui.ProfileSectionRow
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.example.rlgram.ui.ProfileSectionDivider
import com.example.rlgram.ui.ProfileSectionGroup
import com.example.rlgram.ui.ProfileSectionTitle
import com.example.rlgram.ui.theme.RLGramTheme
import com.example.rlgram.ui.theme.AccentPurple
import kotlinx.coroutines.launch

@Composable
fun PinSettingsScreen(authToken: String = "", onBackClick: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val extra = RLGramTheme.extra
    val colorScheme = MaterialTheme.colorScheme

    // These defaults (`true`, `0L`) show only until the LaunchedEffect below replaces them with
    // the persisted values.
    var lockOnBg by remember { mutableStateOf(true) }
    var timeoutMs by remember { mutableLongStateOf(0L) }
    // The app PIN: set (or changed) through SetPinTask, or switched off with the current PIN.
    var pinSet by remember { mutableStateOf(false) }
    // These are held as MutableState objects rather than delegated vars so the holders themselves
    // can be passed to SetPinTask, which gets them together with the PIN text and both message
    // slots.
    val showPinSetup = remember { mutableStateOf(false) }
    val disabling = remember { mutableStateOf(false) }
    val newPin = remember { mutableStateOf("") }
    val infoDialog = remember { mutableStateOf<String?>(null) }
    val pinSetupError = remember { mutableStateOf<String?>(null) }

    // The Unit key makes the load run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        lockOnBg = PinManager.lockOnBackground(context)
        timeoutMs = PinManager.autoLockTimeoutMs(context)
        pinSet = PinManager.hasLocalAppPin(context)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(extra.scaffold),
    ) {
        RowTopBar("Настройки PIN", onBackClick)

        Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text(
                "Блокировка при выходе из приложения и по таймауту бездействия.",
                color = extra.muted,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(8.dp))

            ProfileSectionTitle("PIN-код")
            ProfileSectionGroup {
                // The typed digits and any previous error are cleared before the dialog opens, so
                // a cancelled attempt leaves nothing behind; `disabling = false` selects the
                // set/change mode.
                ProfileSectionRow(if (pinSet) "Сменить PIN" else "Установить PIN", onClick = { disabling.value = false; newPin.value = ""; pinSetupError.value = null; showPinSetup.value = true })
                if (pinSet) {
                    ProfileSectionDivider()
                    // This row appears only while a local app PIN is known, and it opens the same
                    // dialog in disable mode.
                    ProfileSectionRow("Отключить PIN", danger = true, onClick = { disabling.value = true; newPin.value = ""; pinSetupError.value = null; showPinSetup.value = true })
                }
            }
            // The `infoDialog` message is drawn as inline muted text, not a dialog, and stays
            // until it is replaced.
            infoDialog.value?.let { Text(it, Modifier.padding(top = 6.dp), color = extra.muted, fontSize = 13.sp) }

            ProfileSectionTitle("Блокировка")
            ProfileSectionGroup {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("При сворачивании", color = colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
                        Text("Запрашивать PIN при уходе в фон", color = extra.muted, fontSize = 12.sp)
                    }
                    // The switch flips its state before the write runs, and nothing reverts it if
                    // the write fails.
                    Switch(
                        checked = lockOnBg,
                        onCheckedChange = {
                            lockOnBg = it
                            scope.launch { PinManager.setLockOnBackground(context, it) }
                        },
                        colors = SwitchDefaults.colors(checkedTrackColor = AccentPurple),
                    )
                }
                ProfileSectionDivider()
                Text(
                    "Автоблокировка по бездействию",
                    Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                    color = colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                )
                // Each option is a (milliseconds, label) pair. A radio is selected only by exact
                // equality with `timeoutMs`, so a stored value that matches no option leaves every
                // radio unselected.
                PinManager.autoLockTimeoutOptions.forEach { (ms, label) ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                // A tap on the row and a tap on the radio do the same thing: set
                                // the state, then persist it.
                                timeoutMs = ms
                                scope.launch { PinManager.setAutoLockTimeoutMs(context, ms) }
                            }
                            .padding(horizontal = 14.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            selected = timeoutMs == ms,
                            onClick = {
                                timeoutMs = ms
                                scope.launch { PinManager.setAutoLockTimeoutMs(context, ms) }
                            },
                        )
                        Text(label, color = colorScheme.onSurface, modifier = Modifier.padding(start = 4.dp))
                    }
                }
            }
        }
    }

    if (showPinSetup.value) {
        // A single dialog serves both modes, and `disabling` picks the title, the field label, the
        // button text and the confirm branch.
        AlertDialog(
            onDismissRequest = { showPinSetup.value = false },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // In the set branch, any exception from `execute()` shows "Нет
                        // соединения". In the disable branch, a thrown exception becomes false
                        // through `getOrDefault`, so a network failure and a rejected PIN both end
                        // in "Неверный PIN".
                        if (!disabling.value) {
                            runCatching { SetPinTask(authToken, context, newPin, showPinSetup, infoDialog, pinSetupError).execute() }
                                .onFailure { pinSetupError.value = "Нет соединения" }
                        } else if (runCatching { RetrofitClient.api.disablePin(authToken, PinVerifyRequest("app", newPin.value)).isSuccessful }.getOrDefault(false)) {
                            // Local PINs are cleared only after the server reports success, and
                            // the dialog stays open with an error otherwise.
                            PinManager.clearPins(context)
                            showPinSetup.value = false
                            infoDialog.value = "PIN отключён"
                        } else {
                            pinSetupError.value = "Неверный PIN"
                        }
                        // `pinSet` is reread from PinManager after either branch, whatever the
                        // outcome, so the row label and the presence of the disable row follow the
                        // stored result.
                        pinSet = PinManager.hasLocalAppPin(context)
                    }
                }) { Text(if (disabling.value) "Отключить" else "Сохранить") }
            },
            dismissButton = { TextButton(onClick = { showPinSetup.value = false }) { Text("Отмена") } },
            title = { Text(if (disabling.value) "Отключить PIN" else "Новый PIN") },
            text = {
                Column {
                    // The input filter keeps only digits and cuts them to eight. For example,
                    // "12a34567890" becomes "12345678". The four-digit minimum in the label is not
                    // checked here.
                    OutlinedTextField(
                        value = newPin.value,
                        onValueChange = { value -> newPin.value = value.filter { it.isDigit() }.take(8) },
                        label = { Text(if (disabling.value) "Текущий PIN" else "4–8 цифр") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    )
                    // The error shows under the field while the dialog is open, and it is cleared
                    // again the next time either row opens the dialog.
                    pinSetupError.value?.let { Text(it, color = colorScheme.error, fontSize = 12.sp) }
                }
            },
        )
    }
}
