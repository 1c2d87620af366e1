/*
 * Composable pieces of a two-step PIN setup that share caller-owned MutableState holders: the
 * entry field writes pin1, the repeat field writes pin2, and step is a shared flag that the
 * buttons set or clear. On save, the two entries are compared and, if they are equal, a coroutine
 * hands pin1 and the current SessionTokenHolder.authorization to saveDecoyPin or saveDeletePin.
 */
package com.example.rlgram.ui

import androidx.compose.runtime.mutableStateOf
import com.example.rlgram.network.SessionTokenHolder
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.rlgram.ui.theme.AccentPurple
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun PinEntryColumn(scope: CoroutineScope, key: String, ctx: Context, pin1: MutableState<String>, step: MutableState<Boolean>) {
    Column(modifier = Modifier.padding(14.dp)) {
        // Input keeps only digits and then the first eight, so pasting "123-456 789" gives
        // "12345678"; the length check below therefore only has to reject entries shorter than
        // four.
        OutlinedTextField(value = pin1.value, onValueChange = { pin1.value = it.filter { ch -> ch.isDigit() }.take(8) }, label = { Text("ПИН (4-8 цифр)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        // A first entry of 4-8 digits moves on to the repeat step.
        Button(onClick = { step.value = pin1.value.length in 4..8 }, modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp), colors = ButtonDefaults.buttonColors(containerColor = AccentPurple)) { Text("Далее") }
    }
}


@Composable
private fun PinRepeatColumn(scheme: ColorScheme, pin2: MutableState<String>, step: MutableState<Boolean>) {
    Column(modifier = Modifier.padding(14.dp)) {
        // The repeat uses the same digit filter but has no length check, so equality with pin1 at
        // save is the only test it passes through.
        OutlinedTextField(value = pin2.value, onValueChange = { pin2.value = it.filter { ch -> ch.isDigit() }.take(8) }, label = { Text("Повторите ПИН") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        // This sets step to true whatever pin2 holds.
        Button(onClick = { step.value = true }, modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp), colors = ButtonDefaults.buttonColors(containerColor = scheme.error)) { Text("Скрыть ПИН") }
    }
}


@Composable
private fun SaveTextButton(scope: CoroutineScope, key: String, ctx: Context, step: MutableState<Boolean>, pin1: MutableState<String>, pin2: MutableState<String>, scheme: ColorScheme) {
    // step is reset before the save is launched, so it changes at once, whether or not the save has
    // finished.
    TextButton(onClick = {
        step.value = false
        // key is the PIN type, "decoy" or "delete"; the repeat must match the first entry.
        if (pin1.value == pin2.value) scope.launch {
            // A new status holder is made on each save and passed to the save function.
            val status = mutableStateOf("")
            // Any key other than "decoy" goes to saveDeletePin, and the token is read when the
            // coroutine runs.
            if (key == "decoy") saveDecoyPin(SessionTokenHolder.authorization, ctx, pin1, status) else saveDeletePin(SessionTokenHolder.authorization, ctx, pin1, status)
        }
    }) { Text("Сохранить", color = scheme.error) }
}


@Composable
private fun CancelTextButton(step: MutableState<Boolean>) {
    // Cancelling clears only step; the typed digits stay in pin1 and pin2.
    TextButton(onClick = { step.value = false }) { Text("Отмена") }
}


private fun hidePin(step: MutableState<Boolean>) { step.value = false }
