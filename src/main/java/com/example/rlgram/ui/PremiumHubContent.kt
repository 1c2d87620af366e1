/*
 * Renders the Premium section: a status line, then, while Premium is off, either a status message
 * or radio lists of plans and payment methods, followed by a promo code field and a pay button.
 * All screen state lives in MutableState holders owned by the caller. This code reads them and
 * writes the user's choices back, so recomposition follows whatever the caller or the payment step
 * changes. Pressing the button launches a coroutine in the caller's scope that runs
 * PremiumHubPaymentSubmit with the current selections, then stores the resulting payment id in
 * orderId and increments retryCount. The toast helper lowercases the method id, so "SBP_manual"
 * gets the SBP label and an unknown id gets the generic one.
 */
package com.example.rlgram.ui

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.launch
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.rlgram.network.PaymentMethodDto
import com.example.rlgram.network.PremiumPlanDto
import com.example.rlgram.ui.theme.RLGramExtraColors
import com.example.rlgram.ui.theme.AccentPurple
import kotlinx.coroutines.CoroutineScope

/** Параметры входа на экран Premium. */
data class PremiumHubNav(
    val returnTo: String = "",
    val tabParam: String = "",
    val scrollToPremium: Boolean,
)

/** Вкладка и параметр, к которым нужно вернуться после оплаты. */
data class PremiumHubReturnContext(
    val returnTo: String,
    val tabParam: String,
)

/** Короткое имя способа оплаты для тоста. */
internal fun paymentMethodShortLabelForProgressToast(methodId: String): String =
    when (methodId.lowercase()) {
        "sbp", "sbp_manual" -> "СБП"
        "yookassa", "card" -> "банковская карта"
        else -> "оплаты"
    }

/**
 * Holds no state of its own: everything shown or edited comes through the parameters, and token
 * and scope are used only when the pay button is pressed.
 */
@Composable
fun PremiumHubContent(
    scheme: ColorScheme,
    colors: RLGramExtraColors,
    premiumActive: MutableState<Boolean>,
    planListVisible: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    plans: MutableState<List<PremiumPlanDto>>,
    selectedPlanId: MutableState<String?>,
    paymentMethods: MutableState<List<PaymentMethodDto>>,
    selectedPaymentId: MutableState<String?>,
    promoCode: MutableState<String>,
    isPaying: MutableState<Boolean>,
    scope: CoroutineScope,
    token: String,
    payError: MutableState<String?>,
    orderId: MutableState<String?>,
    receiptVisible: MutableState<Boolean>,
    retryCount: MutableState<Int>,
) {
    Text(
        text = if (premiumActive.value) "Premium активен ✓" else "Premium не активен",
        modifier = Modifier.padding(14.dp),
        color = if (premiumActive.value) AccentPurple else scheme.onSurface,
        fontWeight = FontWeight.SemiBold,
    )
    // Everything below is hidden once premiumActive is true, so an active subscriber sees only the
    // status line.
    if (!premiumActive.value) {
        // With planListVisible false there are no plans or methods to pick, and the pay button
        // reads "Активировать" instead of "Оплатить".
        if (!planListVisible.value) {
            statusMessage.value?.let { msg ->
                Text(
                    msg,
                    Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                    color = colors.muted,
                    fontSize = 13.sp,
                )
            }
            ProfileSectionDivider()
        } else {
            // Plans render in list order; an empty list yields no rows and leaves selectedPlanId
            // untouched.
            for (p in plans.value) {
                // Keyed on the plan, so each row keeps one callback across recompositions and gets
                // a new one only when its plan object changes; the row and its radio button write
                // the same id.
                val planRowClick = remember(p) { { selectedPlanId.value = p.id } }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(onClick = planRowClick)
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val planRadioClick = remember(p) { { selectedPlanId.value = p.id } }
                    // A radio is on only when its id equals selectedPlanId, so with a null
                    // selection none is on.
                    RadioButton(selected = selectedPlanId.value == p.id, onClick = planRadioClick)
                    Column {
                        Text(p.title, color = scheme.onSurface, fontWeight = FontWeight.Medium)
                        Text("${p.priceRub} ₽", color = colors.muted, fontSize = 13.sp)
                    }
                }
            }
            ProfileSectionDivider()
            Text(
                "Способ оплаты",
                Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                color = colors.muted,
                fontSize = 13.sp,
            )
            // Same pattern as the plans: the row and its radio both write pm.id into
            // selectedPaymentId.
            for (pm in paymentMethods.value) {
                val methodRowClick = remember(pm) { { selectedPaymentId.value = pm.id } }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(onClick = methodRowClick)
                        .padding(horizontal = 14.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val methodRadioClick = remember(pm) { { selectedPaymentId.value = pm.id } }
                    RadioButton(selected = selectedPaymentId.value == pm.id, onClick = methodRadioClick)
                    Text(pm.title, color = scheme.onSurface)
                }
            }
            ProfileSectionDivider()
        }
        // Remembered without keys, so the field keeps one callback for as long as this composable
        // is in the composition; each keystroke overwrites promoCode.
        val onPromoValueChange = remember { { value: String -> promoCode.value = value } }
        OutlinedTextField(
            value = promoCode.value,
            onValueChange = onPromoValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            label = { Text(if (planListVisible.value) "Промокод (если есть)" else "Промокод") },
            singleLine = true,
        )
        Row(
            Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Keyed only on scope and token; the selections are read inside the coroutine, so a
            // click uses the choices current when it runs, not those at remember time.
            val onPayPressed = remember(scope, token) {
                {
                    // The payment is started on the server (with payments on, the plan list is
                    // shown); its id is the order, and the receipt is the confirm step.
                    scope.launch {
                        // A fresh holder on each press, so a payment id from an earlier press
                        // never ends up in this press's orderId.
                        val paymentId = mutableStateOf<Int?>(null)
                        // Plan and method ids go in as new state snapshots: a null plan becomes an
                        // empty id and a null method becomes "card". Writes to these copies do not
                        // reach selectedPlanId or selectedPaymentId.
                        PremiumHubPaymentSubmit(
                            token, isPaying, payError, planListVisible, promoCode, plans, mutableStateOf(selectedPlanId.value.orEmpty()),
                            mutableStateOf(selectedPaymentId.value ?: "card"), premiumActive, paymentId, mutableStateOf(0), receiptVisible,
                        ).run()
                        // Reached only after run() returns; if no payment id was set, orderId
                        // becomes null.
                        orderId.value = paymentId.value?.toString()
                        // Incremented after every run that returns, whatever its outcome.
                        retryCount.value++
                    }
                    // Makes the lambda return Unit instead of the launched Job, so its type fits
                    // Button's onClick.
                    Unit
                }
            }
            // Disabled while isPaying is true, which blocks repeat presses for as long as that
            // flag stays set.
            Button(
                onClick = onPayPressed,
                modifier = Modifier.weight(1f),
                enabled = !isPaying.value,
                colors = ButtonDefaults.buttonColors(containerColor = AccentPurple),
            ) {
                // The ellipsis shows during payment; otherwise the label depends on whether the
                // plan list is shown.
                Text(if (isPaying.value) "…" else if (planListVisible.value) "Оплатить" else "Активировать")
            }
        }
    }
}
