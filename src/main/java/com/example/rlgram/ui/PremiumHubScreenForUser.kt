/*
 * Shows a user's premium subscription hub. On entry it loads the subscription and, if it is
 * active, the badge styles and the current profile settings, then shows a spinner, an error with a
 * retry button, or the content. Every network call goes through RetrofitClient.api using the
 * session authorization read at composition, and each result lands in remembered Compose state
 * that drives the UI. The unlocked flag, copied from the subscription's active field, gates the
 * badge picker, the invisibility switch and the two feature rows. Badge and invisibility changes
 * are written back through updateProfile from coroutines launched in the screen's scope.
 */
package com.example.rlgram.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.rlgram.network.PremiumBadgeStyleDto
import com.example.rlgram.network.NetworkConfig
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.SessionTokenHolder
import com.example.rlgram.network.SubscriptionResponse
import com.example.rlgram.network.UpdateProfileRequest
import com.example.rlgram.ui.theme.AccentPurple
import com.example.rlgram.ui.theme.OnlineBlue
import com.example.rlgram.ui.theme.RLGramTheme
import kotlinx.coroutines.launch

/**
 * The opt-in covers the experimental Material 3 TopAppBar. userId is used only as the key that
 * restarts loading, and the other parameters are callbacks the screen calls or passes to rows.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun PremiumHubScreen(
    userId: String,
    onBack: () -> Unit,
    onPurchase: () -> Unit,
    onFakeAccountClick: () -> Unit,
    onSpecPinClick: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val colors = RLGramTheme.extra
    // This version is given the user id only; its calls go out as the signed-in user.
    val token = SessionTokenHolder.authorization
    // Null until a subscription fetch succeeds; the body reads it to decide whether to show the
    // expiry card.
    var premiumState by remember { mutableStateOf<SubscriptionResponse?>(null) }
    // Mirrors premiumState.active and stays false if loading fails before the subscription
    // arrives, so every premium control stays locked.
    var unlocked by remember { mutableStateOf(false) }
    // "none" means no badge. It is also the id of the style row that draws no preview badge.
    var selectedBadgeId by remember { mutableStateOf("none") }
    var badgeStyles by remember { mutableStateOf<List<PremiumBadgeStyleDto>>(emptyList()) }
    var statusHidden by remember { mutableStateOf(false) }
    // True while an invisibility update is in flight; it disables the switch so a second toggle
    // cannot start before the first one settles.
    var statusPending by remember { mutableStateOf(false) }
    // Starts true so the spinner shows on the first frame, before load has run.
    var loading by remember { mutableStateOf(true) }
    // Holds the failure message from load. When it is non-null and loading is false, the error
    // column replaces the content.
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Shared by the initial effect and the retry button. It resets the flags, makes its calls one
    // after another, and clears loading at the end whether or not a call failed.
    suspend fun load() {
        loading = true
        error = null
        runCatching {
            // body()!! turns an empty or unsuccessful response into an exception, and the outer
            // runCatching turns that into the error message.
            val ps = RetrofitClient.api.getSubscription(token).body()!!
            premiumState = ps
            unlocked = ps.active
            // Badge styles and profile settings are fetched only for an active subscription. For
            // an inactive one, badgeStyles, selectedBadgeId and statusHidden are not touched.
            if (ps.active) {
                badgeStyles = RetrofitClient.api.getPremiumBadgeStyles(token).body()!!.styles
                // This runCatching is nested, so a profile failure here leaves selectedBadgeId
                // unchanged and does not set error, and the screen still opens. A blank or missing
                // style maps to "none".
                runCatching {
                    val profile = RetrofitClient.api.getProfile(NetworkConfig.profileRelativeUrl(), token).body()!!.user!!
                    selectedBadgeId = profile.premiumBadgeStyle?.takeIf { it.isNotBlank() } ?: "none"
                }
                // A separate profile request. Any failure, or a null invisibleMode, yields false
                // instead of an error.
                statusHidden = runCatching { RetrofitClient.api.getProfile(NetworkConfig.profileRelativeUrl(), token).body()!!.user!!.invisibleMode == true }
                    .getOrDefault(false)
            }
        }.onFailure { error = it.message }
        // Runs after runCatching, so the spinner is cleared on both success and failure.
        loading = false
    }

    // Keyed on userId, so load runs again when the id changes but not on ordinary recomposition.
    LaunchedEffect(userId) { load() }

    Scaffold(
        containerColor = scheme.background,
        topBar = {
            TopAppBar(
                title = { Text("Premium") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(androidx.compose.material.icons.Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                )
            )
        }
    ) { pad ->
        Box(modifier = Modifier.fillMaxSize().padding(pad)) {
            // Order matters: loading takes priority over error, and the content shows only when
            // neither is set.
            when {
                loading -> CircularProgressIndicator(
                    Modifier.align(Alignment.Center),
                    color = OnlineBlue,
                )
                error != null -> Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // error is a delegated local var, so it cannot be smart-cast after the null
                    // check; orEmpty() supplies a non-null String.
                    Text(
                        error.orEmpty(),
                        color = scheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                    )
                    // Retry calls the same load, which sets loading back to true and swaps the
                    // error for the spinner.
                    Button(onClick = { scope.launch { load() } }, colors = ButtonDefaults.buttonColors(containerColor = scheme.primary)) {
                        Text("Повторить")
                    }
                }
                else -> {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp)
                            .padding(bottom = 32.dp)
                    ) {
                        // Hero card
                        Card(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(containerColor = scheme.surface),
                            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                        ) {
                            Column(
                                Modifier.padding(20.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Text("⭐", fontSize = 40.sp)
                                Text(
                                    "RLgram+",
                                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.ExtraBold),
                                    color = scheme.onSurface,
                                )
                                Text(
                                    "Эксклюзивные функции приватности и стиля",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = colors.muted,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }

                        // Active subscription info
                        val ps = premiumState
                        // The safe call treats a null premiumState as false, which hides the card.
                        if (ps?.active == true) {
                            // expires_at is used only when the subscription map holds it as a
                            // String; otherwise the label falls back to the fixed no-expiry text.
                            // A raw value with neither "Z" nor "+" gets "Z" appended, so it is
                            // read as UTC, then shown in the device's default zone as day, full
                            // month name and year.
                            val until = (ps.subscription?.get("expires_at") as? String)?.let { raw ->
                                val s = if (raw.endsWith("Z") || raw.contains("+")) raw else "${raw}Z"
                                // Any parse or format failure shows the raw server text instead of
                                // throwing during composition.
                                runCatching {
                                    val fmt = java.time.format.DateTimeFormatter.ofPattern("d MMMM yyyy")
                                    java.time.Instant.parse(s).atZone(java.time.ZoneId.systemDefault()).format(fmt)
                                }.getOrDefault(raw)
                            } ?: "бессрочно"
                            // Shown only for an active subscription, with the active label on the
                            // left and the expiry text pushed to the right.
                            Card(
                                Modifier.fillMaxWidth().padding(bottom = 16.dp),
                                shape = RoundedCornerShape(12.dp),
                                colors = CardDefaults.cardColors(containerColor = scheme.surfaceVariant.copy(alpha = 0.5f)),
                            ) {
                                Row(
                                    Modifier.padding(12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                ) {
                                    Text("Подписка активна", style = MaterialTheme.typography.labelMedium, color = scheme.onSurface, fontWeight = FontWeight.SemiBold)
                                    Text("Действует до $until", style = MaterialTheme.typography.labelSmall, color = colors.muted)
                                }
                            }
                        }

                        // ==== Badge section ====
                        if (unlocked) {
                            // Reached only when unlocked, so badge selection and the invisibility
                            // switch never appear for an inactive subscription.
                            ProfileSectionTitle("Бейдж у ника")
                            // Clicking a row saves the style through the profile; the radio moves
                            // once the server accepts it.
                            badgeStyles.forEach { style ->
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .clickable { scope.launch { runCatching { RetrofitClient.api.updateProfile(token, UpdateProfileRequest(premiumBadgeStyle = style.id)) }.onSuccess { if (it.isSuccessful) selectedBadgeId = style.id } } }
                                        .padding(horizontal = 14.dp, vertical = 6.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // onClick is null so the radio takes no taps of its own; the
                                    // row's clickable handles them. If the update throws or
                                    // returns a non-2xx response, nothing is shown and the radio
                                    // stays where it was.
                                    RadioButton(
                                        selected = selectedBadgeId == style.id,
                                        onClick = null,
                                    )
                                    // Uses the id as the label when the style has no title.
                                    Text(
                                        style.title ?: style.id,
                                        color = scheme.onSurface,
                                        modifier = Modifier.padding(start = 4.dp),
                                    )
                                    // The "none" style gets no preview badge.
                                    if (style.id != "none") {
                                        PremiumBadge(badgeStyle = style.id, modifier = Modifier.padding(start = 8.dp))
                                    }
                                }
                            }
                            ProfileSectionDivider()

                            // Status visibility toggle
                            Row(
                                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text("Невидимка", color = scheme.onSurface, fontWeight = FontWeight.SemiBold)
                                    Text("Скрыть статус «в сети»", color = colors.muted, fontSize = 12.sp)
                                }
                                // Optimistic update: the switch flips at once, then the request
                                // runs, and the state is set back to the opposite of checked if
                                // the request fails.
                                Switch(
                                    checked = statusHidden,
                                    onCheckedChange = { checked ->
                                        statusHidden = checked
                                        scope.launch {
                                            statusPending = true
                                            runCatching {
                                                // check throws IllegalStateException on a non-2xx
                                                // response, so both network errors and server
                                                // rejections reach onFailure and revert the switch.
                                                check(RetrofitClient.api.updateProfile(token, UpdateProfileRequest(invisibleMode = checked)).isSuccessful)
                                            }.onFailure { statusHidden = !checked }
                                            // Cleared after either success or a revert, which
                                            // enables the switch again.
                                            statusPending = false
                                        }
                                    },
                                    enabled = !statusPending,
                                    colors = SwitchDefaults.colors(checkedTrackColor = AccentPurple),
                                )
                            }
                            ProfileSectionDivider()
                        }

                        // ==== Other features ====
                        ProfileSectionRow("Фейк-аккаунт", onClick = if (unlocked) onFakeAccountClick else null, showChevron = true)
                        ProfileSectionDivider()
                        // As with the row above, null is passed instead of the callback while
                        // locked.
                        ProfileSectionRow("Спец-PIN", onClick = if (unlocked) onSpecPinClick else null, showChevron = true)

                        // The hint appears only while locked, after a divider that separates it
                        // from the last feature row.
                        if (!unlocked) {
                            ProfileSectionDivider()
                            Text(
                                "Активируйте подписку, чтобы открыть Premium-функции",
                                color = colors.muted,
                                fontSize = 12.sp,
                                modifier = Modifier.padding(14.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}
