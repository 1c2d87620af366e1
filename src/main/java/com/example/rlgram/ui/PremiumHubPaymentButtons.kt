/*
 * Builds the pieces of the premium hub payment dialog: a column with the amount and a payment
 * note, a confirm button and a close button. The parts share state only through the MutableState
 * holders passed in by the caller. The confirm button hands the session authorization, the paying
 * flag, the parsed invoice id and the error holder to PremiumPaymentConfirm inside the caller's
 * coroutine scope. The close button only resets the paying flag.
 */
package com.example.rlgram.ui

import androidx.compose.runtime.mutableStateOf
import com.example.rlgram.network.SessionTokenHolder
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.rlgram.ui.theme.RLGramExtraColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Sum and payment note shown in the premium hub payment dialog.
@Composable
private fun premiumHubColumnContent(
    colors: RLGramExtraColors,
    selectedMonths: MutableState<Int>
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The amount is selectedMonths.value followed by the ruble sign, so a value of 3 shows as
        // "Сумма: 3 ₽". Reading .value here makes the text recompose when that state changes.
        Text("Сумма: ${selectedMonths.value} ₽", fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(
            "После оплаты через выбранный способ нажмите «Подтвердить оплату». Подписка выдаётся только после подтверждения.",
            color = colors.muted,
            fontSize = 13.sp,
        )
    }
}

// Launches the payment confirmation in the given scope.
@Composable
private fun premiumHubPayButton(
    scope: CoroutineScope,
    method: String,
    selectedMonths: MutableState<Int>,
    paying: MutableState<Boolean>,
    payUrl: MutableState<String?>,
    invoiceId: MutableState<String?>,
    payError: MutableState<String?>,
    payInfo: MutableState<String?>
) {
    TextButton(
        onClick = remember(scope, method) {
            {
                // The lambda is remembered only per scope and method, but invoiceId.value is read
                // inside the coroutine. So the id current at click time is used. toIntOrNull turns
                // a missing or non-numeric id into null.
                scope.launch {
                    // The invoice is the started payment; the server decides whether it is paid.
                    PremiumPaymentConfirm(
                        SessionTokenHolder.authorization,
                        paying,
                        mutableStateOf(invoiceId.value?.toIntOrNull()),
                        mutableStateOf(false),
                        mutableStateOf(true),
                        payError
                    ).run()
                }
            }
        }
    ) {
        Text("Подтвердить оплату")
    }
}

/**
 * Closing writes false to the shared paying flag and touches no other state.
 */
@Composable
private fun premiumHubCloseButton(paying: MutableState<Boolean>) {
    TextButton(
        onClick = remember { { paying.value = false } }
    ) {
        Text("Закрыть")
    }
}
