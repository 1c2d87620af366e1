/*
 * Shows the premium hub. On entry it loads the subscription status, the plans with their payment
 * methods, the user's profile and the badge styles, then shows either ways to get a subscription
 * or the premium features. Most screen state is kept as MutableState holders, so the payment,
 * badge and invisibility helper classes can receive them and write results that recompose the
 * screen. A paid plan goes through two steps: a submit helper, then a confirm helper run from the
 * dialog. With payments switched off, a plan button subscribes directly. The decoy and special-PIN
 * buttons only call the navigation callbacks.
 */
package com.example.rlgram.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.example.rlgram.RowTopBar
import com.example.rlgram.network.NetworkConfig
import com.example.rlgram.network.PaymentMethodDto
import com.example.rlgram.network.PremiumBadgeStyleDto
import com.example.rlgram.network.PremiumPlanDto
import com.example.rlgram.network.SubscribeRequest
import com.example.rlgram.network.parseApiError
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.ui.theme.RLGramTheme
import kotlinx.coroutines.launch

/**
 * All state is held with remember, so values survive recomposition but start over whenever the
 * screen re-enters composition. The back callback goes to the top bar, and the two other callbacks
 * are invoked as given.
 */
@Composable
fun PremiumHubScreen(
    authToken: String,
    onBackClick: () -> Unit,
    onDecoySettingsClick: () -> Unit,
    onSpecialPinsClick: () -> Unit
) {
    val e = RLGramTheme.extra
    val colors = MaterialTheme.colorScheme
    // Coroutines launched from the buttons run in this scope, which Compose cancels when the
    // screen leaves composition. A request still in flight is then dropped together with its state
    // writes.
    val scope = rememberCoroutineScope()

    // The states the payment, badge and invisibility helpers write are held as objects.
    val activeState = remember { mutableStateOf(false) }
    val promoCodeState = remember { mutableStateOf("") }
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    // Starts as "monthly" and is replaced by the id of whichever plan button is pressed, before
    // the submit helper that receives this holder is launched.
    val selectedPlanState = remember { mutableStateOf("monthly") }
    // The default "card" stays only if the plans response lists no payment methods; otherwise the
    // loader replaces it with the first method's id.
    val selectedMethodState = remember { mutableStateOf("card") }
    val plansState = remember { mutableStateOf<List<PremiumPlanDto>>(emptyList()) }
    val paymentsEnabledState = remember { mutableStateOf(true) }
    val payingState = remember { mutableStateOf(false) }
    // Nothing in this function writes this holder, so it can turn non-null only through the submit
    // and confirm helpers it is handed to. The dialog needs it non-null.
    val pendingPaymentId = remember { mutableStateOf<Int?>(null) }
    // Amount shown in the dialog text; it stays 0 unless a helper given this holder writes it.
    val pendingAmountState = remember { mutableStateOf(0) }
    // This function only ever sets it to false, from the dialog's dismiss, cancel and confirm
    // paths. Opening the dialog is left to the helper that receives the holder.
    val showDialogState = remember { mutableStateOf(false) }
    // Same fallback the loader uses when the profile has no badge style.
    val badgeStyleState = remember { mutableStateOf<String?>("premium") }
    val invisibleModeState = remember { mutableStateOf(false) }
    // Disables the invisibility switch while true; here only the invisibility helper, which gets
    // this holder, can change it.
    val savingFeaturesState = remember { mutableStateOf(false) }
    // Starts true so the spinner shows on the first frame, before the load effect has run.
    var loading by remember { mutableStateOf(true) }
    var active by activeState
    var promoCode by promoCodeState
    var errorMessage by errorMessageState
    var selectedPlan by selectedPlanState
    var selectedMethod by selectedMethodState
    var plans by plansState
    // Methods, the promo-only message and the badge styles are filled only by the load effect and
    // are never passed to a helper, so plain delegated state is enough for them.
    var methods by remember { mutableStateOf<List<PaymentMethodDto>>(emptyList()) }
    var paymentsEnabled by paymentsEnabledState
    var promoOnlyMessage by remember { mutableStateOf<String?>(null) }
    // Read-only here: only helpers given payingState can change it. While it is true, the plan
    // buttons and the dialog's pay button are disabled.
    val paying by payingState
    val pendingAmount by pendingAmountState
    var showDialog by showDialogState
    var badgeStyle by badgeStyleState
    var badgeStyles by remember { mutableStateOf<List<PremiumBadgeStyleDto>>(emptyList()) }
    var invisibleMode by invisibleModeState
    val savingFeatures by savingFeaturesState

    // Re-runs whenever authToken changes. The four requests run one after another, and a thrown
    // exception skips the rest and is swallowed, keeping whatever was already set. For example, if
    // the plans call throws, active is already set but plans, profile fields and badge styles keep
    // their defaults. loading drops to false in every case, so the content replaces the spinner
    // even after a failure.
    LaunchedEffect(authToken) {
        loading = true
        try {
            val sub = RetrofitClient.api.getSubscription(authToken)
            // A non-success response has no body, and a null active flag counts as false, so both
            // read as inactive rather than failing.
            active = sub.body()?.active == true
            val pl = RetrofitClient.api.getPremiumPlans(authToken)
            if (pl.isSuccessful) {
                val body = pl.body()
                plans = body?.plans.orEmpty()
                methods = body?.paymentMethods.orEmpty()
                // Only an explicit false disables payments: a missing body or a null flag keeps
                // them on, since null != false is true.
                paymentsEnabled = body?.paymentsEnabled != false
                promoOnlyMessage = body?.promoOnlyMessage
                // Preselects the first listed method; the radio buttons compare against this id.
                if (methods.isNotEmpty()) selectedMethod = methods.first().id
            }
            val prof = RetrofitClient.api.getProfile(NetworkConfig.profileRelativeUrl(), authToken)
            if (prof.isSuccessful) {
                val u = prof.body()?.user
                // A missing user or style falls back to "premium". invisibleMode is true only when
                // the profile says true.
                badgeStyle = u?.premiumBadgeStyle ?: "premium"
                invisibleMode = u?.invisibleMode == true
            }
            val b = RetrofitClient.api.getPremiumBadgeStyles(authToken)
            if (b.isSuccessful) badgeStyles = b.body()?.styles.orEmpty()
        } catch (_: Exception) {
        }
        loading = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(e.scaffold),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        RowTopBar("Premium", onBackClick)
        // The spinner and the scrolling content are alternatives; the payment dialog at the end
        // sits outside this branch.
        if (loading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = colors.primary)
            }
        } else {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
            ) {
                ProfileSectionTitle("Подписка")
                ProfileSectionGroup {
                    // Once active, this block shows only the status text; the trial, promo and
                    // plan controls appear only while inactive.
                    if (active) {
                        Text("Активна", color = colors.tertiary, style = MaterialTheme.typography.titleMedium)
                    } else {
                        Button(
                            onClick = {
                                errorMessage = null
                                scope.launch {
                                    // An exception with no message leaves errorMessage null, so
                                    // nothing is shown for it.
                                    try {
                                        // The trial is asked for as a subscription to the "trial" plan.
                                        val r = RetrofitClient.api.subscribe(authToken, SubscribeRequest(plan = "trial"))
                                        // Unlike the promo path below, no fallback text is added
                                        // when parseApiError gives null.
                                        if (!r.isSuccessful) errorMessage = parseApiError(r.errorBody())
                                        else {
                                            errorMessage = null
                                            active = true
                                        }
                                    } catch (ex: Exception) {
                                        errorMessage = ex.message
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = colors.secondary)
                        ) { Text("Пробный период") }
                        OutlinedTextField(
                            value = promoCode,
                            onValueChange = { promoCode = it },
                            label = { Text("Промокод") },
                            modifier = Modifier.fillMaxWidth()
                        )
                        Button(
                            onClick = {
                                errorMessage = null
                                scope.launch {
                                    try {
                                        // A promo code goes to the server as a subscription with that code.
                                        val r = RetrofitClient.api.subscribe(authToken, SubscribeRequest(promoCode = promoCode))
                                        // The promo code is sent as typed, untrimmed. If
                                        // parseApiError gives null, the generic "ошибка" is shown
                                        // instead.
                                        if (!r.isSuccessful) errorMessage = parseApiError(r.errorBody()) ?: "ошибка"
                                        else {
                                            errorMessage = null
                                            active = true
                                        }
                                    } catch (ex: Exception) {
                                        errorMessage = ex.message
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Активировать промокод") }
                        Text("Оплата тарифа", style = MaterialTheme.typography.titleSmall)
                        // With payments off, the method radio list is hidden, yet the
                        // direct-subscribe path below still sends selectedMethod.
                        if (paymentsEnabled) {
                            Text("Способ", color = colors.onSurface)
                            methods.forEach { m ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    RadioButton(
                                        selected = selectedMethod == m.id,
                                        onClick = { selectedMethod = m.id }
                                    )
                                    Text(m.title, color = colors.onSurface)
                                }
                            }
                        }
                        // Each plan becomes one button, whose behaviour depends on paymentsEnabled
                        // at the moment of the click.
                        plans.forEach { p ->
                            OutlinedButton(
                                onClick = {
                                    selectedPlan = p.id
                                    if (paymentsEnabled) {
                                        // The payment is started on the server, which gives the
                                        // amount the dialog shows before it is confirmed.
                                        scope.launch {
                                            // The helper gets holders rather than values, so it
                                            // works with the current plan, method and promo code
                                            // and with the paying, error, active and
                                            // pending-payment state. The dialog opens only if
                                            // showDialog ends up true with pendingPaymentId set.
                                            PremiumHubPaymentSubmit(
                                                authToken, payingState, errorMessageState, paymentsEnabledState, promoCodeState, plansState,
                                                selectedPlanState, selectedMethodState, activeState, pendingPaymentId, pendingAmountState, showDialogState,
                                            ).run()
                                        }
                                    } else {
                                        scope.launch {
                                            try {
                                                // The promo code always goes as a non-null string. "
                                                // ABC " is sent as "ABC", while a blank "   "
                                                // becomes null at ifBlank and then "" through
                                                // orEmpty.
                                                val r = RetrofitClient.api.subscribe(
                                                    authToken,
                                                    SubscribeRequest(plan = p.id, paymentMethod = selectedMethod, promoCode = promoCode.ifBlank { null }?.trim().orEmpty())
                                                )
                                                // A success marks the subscription active, which
                                                // swaps this whole block for the status text.
                                                if (r.isSuccessful) active = true
                                                else errorMessage = parseApiError(r.errorBody())
                                            } catch (ex: Exception) {
                                                errorMessage = ex.message
                                            }
                                        }
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !paying
                            ) {
                                // With payments on, the label is just the plan title; otherwise it
                                // reads as an activation of that plan.
                                Text(if (paymentsEnabled) "${p.title}" else "Активировать «${p.title}»")
                            }
                        }
                        // Shown only with payments off; the server's promoOnlyMessage wins over
                        // the built-in text.
                        if (!paymentsEnabled) {
                            Text(
                                promoOnlyMessage ?: "Показать кнопку «Активировать» теперь",
                                color = colors.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
                // Shared by the trial, promo, plan and dialog paths; a null value hides the line.
                errorMessage?.let {
                    Text(it, modifier = Modifier.padding(top = 8.dp), color = colors.primary)
                }
                Spacer(Modifier.height(20.dp))
                ProfileSectionTitle("RGL Premium")
                ProfileSectionGroup {
                    // Premium controls render only while active, which the load effect or a
                    // successful subscription sets.
                    if (active) {
                        Text("Стиль значка", style = MaterialTheme.typography.titleSmall)
                        // One button per style. Pressing it runs the update helper inside
                        // runCatching, so any failure is dropped without a message. A style with
                        // no title shows its id, and the current style gets a "✓ " prefix, so id
                        // "gold" with a null title shows "✓ gold".
                        badgeStyles.forEach { s ->
                            OutlinedButton(
                                onClick = {
                                    scope.launch { runCatching { PremiumBadgeStyleUpdate(authToken, s, badgeStyleState).run() } }
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) { Text(if (badgeStyle == s.id) "✓ ${s.title ?: s.id}" else s.title ?: s.id) }
                        }

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("Невидимый профиль", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                            // The holder is flipped before the request, so the switch moves at
                            // once. The helper then gets the new value along with the saving and
                            // mode holders. The switch stays disabled while savingFeatures is
                            // true.
                            Switch(
                                checked = invisibleMode,
                                enabled = !savingFeatures,
                                onCheckedChange = { v ->
                                    invisibleModeState.value = v
                                    scope.launch { PremiumInvisibleModeUpdate(authToken, v, savingFeaturesState, invisibleModeState).run() }
                                }
                            )
                        }
                        Text(
                            "Доп. PIN (стикеры/чат)",
                            style = MaterialTheme.typography.titleMedium
                        )
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("Секретные чаты / фейк-PIN", modifier = Modifier.weight(1f), color = colors.onSurface)
                            // Navigation only; the special-PIN screen is opened through the
                            // caller's callback.
                            TextButton(onClick = onSpecialPinsClick) { Text("Спецпины") }
                        }

                        Text("Фейковый PIN (декой)", style = MaterialTheme.typography.titleSmall)
                        Text(
                            "По аналогии с examplehub: Decoy PIN 2FA и фейковый аккаунт — в отдельном экране.",
                            color = colors.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                        // Like the button above, this only calls the callback supplied by the
                        // caller.
                        Button(onClick = onDecoySettingsClick, modifier = Modifier.fillMaxWidth()) {
                            Text("Настройки фейкового аккаунта / PIN")
                        }
                    } else {
                        // Shown instead of all premium controls while the subscription is
                        // inactive.
                        Text(
                            "Недоступно без активной подписки",
                            color = colors.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        }
    }

    // All three conditions must hold. The started payment stays set after the dialog closes, so
    // showDialog is what actually opens and closes it.
    if (showDialog && pendingPaymentId.value != null && paymentsEnabled) {
        // Dismissing the dialog by tapping outside it and pressing Отмена both only hide it;
        // pendingPaymentId keeps its value.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text("Оплата") },
            confirmButton = {
                Button(
                    enabled = !paying,
                    onClick = {
                        // The subscription turns active only when the server confirms the payment;
                        // a refusal closes the dialog and its message shows under the subscription
                        // block.
                        scope.launch {
                            // showDialog is cleared only after run returns, so the dialog stays
                            // open while the confirmation runs, with the pay button disabled
                            // whenever paying is true.
                            PremiumPaymentConfirm(authToken, payingState, pendingPaymentId, activeState, showDialogState, errorMessageState).run()
                            showDialog = false
                        }
                    }
                ) { Text("Оплатить") }
            },
            dismissButton = { TextButton(onClick = { showDialog = false }) { Text("Отмена") } },
            text = {
                Text("Сумма: $pendingAmount ₽", color = colors.onSurface)
            }
        )
    }
}
