/*
 * Shows the profile from the server and lets the user edit it, with results and errors reported in
 * dialogs. Once per auth token it loads the profile into two copies: the display states drawn in
 * the header and the edit states bound to the text fields. Save, avatar upload, password change
 * and account deletion each run as a task in the composition's coroutine scope. Each task is
 * handed the states it needs, including the busy flag that disables its button and the shared
 * infoDialog. Decoy mode skips the load and hides every control that changes the account.
 */
package com.example.rlgram

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.rlgram.data.AppPreferences
import com.example.rlgram.data.SwipeSettings
import com.example.rlgram.data.ThemeMode
import com.example.rlgram.network.NetworkConfig
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.ui.ProfileSectionDivider
import com.example.rlgram.ui.ProfileSectionGroup
import com.example.rlgram.ui.ProfileSectionRow
import com.example.rlgram.ui.ProfileSectionTitle
import com.example.rlgram.ui.SwipeSettingsSection
import com.example.rlgram.ui.UserAvatar
import com.example.rlgram.ui.theme.AccentPurple
import com.example.rlgram.ui.theme.RLGramTheme
import com.example.rlgram.ui.theme.ThemeModeSelector
import kotlinx.coroutines.launch

/**
 * The signed-in user's own profile (the Profile tab): nickname, tag, bio and avatar, the theme and
 * swipe settings, stealth mode, the links to PIN settings, premium and the QR logins, and the
 * account actions. Decoy mode hides premium and the QR logins.
 */
@Composable
fun ProfileScreen(
    authToken: String,
    loggedInUsername: String,
    stealthMode: Boolean,
    onStealthModeChange: (Boolean) -> Unit,
    themeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
    onLogout: () -> Unit,
    onAccountDeleted: () -> Unit,
    onPremiumClick: () -> Unit,
    onAdminQrClick: () -> Unit,
    onWebQrClick: () -> Unit,
    onPinSettingsClick: () -> Unit,
    decoyMode: Boolean,
    modifier: Modifier = Modifier,
) {
    // The context is used for the swipe-preference flow and tasks and for avatar uploads. The
    // scope belongs to this composition, so tasks launched in it are cancelled when the screen
    // leaves composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val extra = RLGramTheme.extra
    val colorScheme = MaterialTheme.colorScheme
    // Shows the login name until the server profile arrives. Because remember has no key, a later
    // change of loggedInUsername does not reset it.
    val displayNickname = remember { mutableStateOf(loggedInUsername) }
    val displayTag = remember { mutableStateOf("") }
    val bioText = remember { mutableStateOf("") }
    // The edit fields start empty and are filled only by a successful profile load, so in decoy
    // mode or after a failed load they stay empty.
    val editNickname = remember { mutableStateOf("") }
    val editTag = remember { mutableStateOf("") }
    val editBio = remember { mutableStateOf("") }
    // While true, the save button is disabled. The flag is handed to SaveProfileTask together with
    // the edit and display states.
    val profileSaving = remember { mutableStateOf(false) }
    val avatarUrl = remember { mutableStateOf<String?>(null) }
    val avatarUploading = remember { mutableStateOf(false) }
    // While this holds text, the OK dialog at the end of this composable shows it. Local
    // validation errors and every task write their messages here.
    val infoDialog = remember { mutableStateOf<String?>(null) }
    val showChangePassword = remember { mutableStateOf(false) }
    val currentPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val passwordBusy = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val deleteBusy = remember { mutableStateOf(false) }
    // Until the preference flow emits, the swipe section shows a default SwipeSettings().
    val swipeSettings = AppPreferences.swipeSettingsFlow(context).collectAsState(SwipeSettings())

    // Keyed on authToken only, so a new token reloads the profile. A change in decoyMode alone
    // does not restart the effect.
    LaunchedEffect(authToken) {
        if (authToken.isBlank() || decoyMode) return@LaunchedEffect
        // runCatching turns a thrown request error into null, and so does a missing body or user.
        // Either way the effect returns and the states keep their current values.
        val me = runCatching { RetrofitClient.api.getProfile(NetworkConfig.profileRelativeUrl(), authToken).body()?.user }.getOrNull()
            ?: return@LaunchedEffect
        // A null nickname falls back to the login name, and a null tag or bio becomes an empty
        // string.
        displayNickname.value = me.nickname ?: loggedInUsername
        displayTag.value = me.tag.orEmpty()
        bioText.value = me.bio.orEmpty()
        // The edit fields are overwritten from the loaded values. A reload after a token change
        // therefore replaces any unsaved edits.
        editNickname.value = displayNickname.value
        editTag.value = displayTag.value
        editBio.value = bioText.value
        avatarUrl.value = me.avatarUrl
    }
    // The picker gives a null uri when the user backs out without choosing, and in that case
    // nothing is uploaded.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { UploadAvatar(authToken, avatarUploading, context, uri, avatarUrl, infoDialog).run() }
    }

    Column(modifier.background(extra.scaffold).verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The avatar image doubles as the upload button.
            UserAvatar(
                username = displayNickname.value,
                avatarUrl = avatarUrl.value,
                modifier = Modifier.size(72.dp).clickable(enabled = !decoyMode && !avatarUploading.value) {
                    // Only still images can be picked. The click is disabled in decoy mode and
                    // while avatarUploading is true, so a second upload cannot start from here.
                    avatarPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                authToken = authToken,
            )
            // The header shows the saved display values, not the edit fields, so it changes only
            // after a load or a save updates them.
            Column(Modifier.padding(start = 14.dp)) {
                Text(displayNickname.value, color = colorScheme.onSurface, fontSize = 22.sp)
                // The tag gets an "@" prefix and, like the bio below, is hidden when blank.
                if (displayTag.value.isNotBlank()) Text("@${displayTag.value}", color = extra.muted, fontSize = 13.sp)
                if (bioText.value.isNotBlank()) Text(bioText.value, color = extra.muted, fontSize = 13.sp)
            }
        }
        // The edit block is left out entirely in decoy mode, not just disabled.
        if (!decoyMode) {
            ProfileSectionTitle("Профиль")
            // Each typed value goes through trimNicknameField before it is stored. The tag field
            // below does the same through trimTagField, while the bio is stored as typed.
            OutlinedTextField(editNickname.value, { editNickname.value = trimNicknameField(it) }, Modifier.fillMaxWidth(), label = { Text("Ник") }, singleLine = true)
            OutlinedTextField(editTag.value, { editTag.value = trimTagField(it) }, Modifier.fillMaxWidth(), label = { Text("Тег") }, singleLine = true)
            OutlinedTextField(editBio.value, { editBio.value = it }, Modifier.fillMaxWidth(), label = { Text("О себе") })
            // The nickname is validated first, and the tag only if the nickname passes. With both
            // invalid, only the nickname error is shown and no save is launched.
            Button(
                onClick = {
                    val error = validateNickname(editNickname.value) ?: validateTag(editTag.value)
                    if (error != null) infoDialog.value = error
                    else scope.launch { SaveProfileTask(authToken, profileSaving, editNickname, editTag, editBio, displayNickname, displayTag, bioText, infoDialog).execute() }
                },
                enabled = !profileSaving.value,
                modifier = Modifier.padding(top = 8.dp),
            ) { Text("Сохранить") }
        }

        // The appearance settings stay available in decoy mode.
        ProfileSectionTitle("Оформление")
        ThemeModeSelector(selected = themeMode, onSelected = onThemeModeChange)
        Spacer(Modifier.height(12.dp))
        // Each toggle launches its own task with the new value. The switches read from the
        // collected flow, so they change once the stored preference emits.
        SwipeSettingsSection(
            settings = swipeSettings.value,
            accent = AccentPurple,
            onDialogArchiveChange = { scope.launch { SetSwipeDialogArchiveTask(context, it).execute() } },
            onDialogMarkReadChange = { scope.launch { SetSwipeDialogMarkReadTask(context, it).execute() } },
            onMessageReplyChange = { scope.launch { SetSwipeMessageReplyTask(context, it).execute() } },
        )

        // Security section: the stealth switch, the PIN link and, outside decoy mode, the premium
        // and QR-login links.
        ProfileSectionTitle("Безопасность")
        ProfileSectionGroup {
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Режим инкогнито", color = colorScheme.onSurface, fontSize = 14.sp)
                    Text("Вход не сохраняется на устройстве", color = extra.muted, fontSize = 12.sp)
                }
                // The stealth switch is fully controlled by the caller. It shows the stealthMode
                // parameter and only reports a change through onStealthModeChange.
                Switch(checked = stealthMode, onCheckedChange = onStealthModeChange)
            }
            ProfileSectionDivider()
            // The PIN settings row stays visible in decoy mode, unlike the rows after it.
            ProfileSectionRow("PIN-код", onClick = onPinSettingsClick)
            if (!decoyMode) {
                ProfileSectionDivider()
                ProfileSectionRow("Premium", onClick = onPremiumClick)
                ProfileSectionDivider()
                ProfileSectionRow("Вход на сайт по QR", onClick = onWebQrClick)
                ProfileSectionDivider()
                ProfileSectionRow("Вход в админ-панель по QR", onClick = onAdminQrClick)
            }
        }

        // In decoy mode this section keeps only the logout row.
        ProfileSectionTitle("Аккаунт")
        ProfileSectionGroup {
            if (!decoyMode) {
                ProfileSectionRow("Сменить пароль", onClick = { showChangePassword.value = true })
                ProfileSectionDivider()
            }
            // Logout is the one account action left in decoy mode.
            ProfileSectionRow("Выйти", danger = true, onClick = onLogout)
            if (!decoyMode) {
                ProfileSectionDivider()
                ProfileSectionRow("Удалить аккаунт", danger = true, onClick = { showDeleteConfirm.value = true })
            }
        }
    }

    // Dialogs are drawn after the scrolling column, so they appear over it.
    if (showChangePassword.value) {
        // Only the new password is checked locally. The current password goes to
        // ChangePasswordCall unchecked, and the confirm button is disabled while passwordBusy is
        // true.
        AlertDialog(
            onDismissRequest = { showChangePassword.value = false },
            confirmButton = {
                TextButton(enabled = !passwordBusy.value, onClick = {
                    val error = validateNewPassword(newPassword.value)
                    if (error != null) infoDialog.value = error
                    else scope.launch { ChangePasswordCall(authToken, passwordBusy, currentPassword, newPassword, showChangePassword, infoDialog).run() }
                }) { Text("Сменить") }
            },
            dismissButton = { TextButton(onClick = { showChangePassword.value = false }) { Text("Отмена") } },
            title = { Text("Смена пароля") },
            text = {
                Column {
                    // PasswordVisualTransformation only masks what is displayed. The stored state
                    // holds the plain text.
                    OutlinedTextField(currentPassword.value, { currentPassword.value = it }, label = { Text("Текущий пароль") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                    OutlinedTextField(newPassword.value, { newPassword.value = it }, label = { Text("Новый пароль") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                }
            },
        )
    }
    // Deletion has no local check. The confirm button is disabled while deleteBusy is true, and
    // onAccountDeleted is passed to the task for it to call.
    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            confirmButton = {
                TextButton(enabled = !deleteBusy.value, onClick = {
                    scope.launch { DeleteAccountTask(authToken, onAccountDeleted, deleteBusy, showDeleteConfirm, infoDialog).execute() }
                }) { Text("Удалить", color = colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm.value = false }) { Text("Отмена") } },
            title = { Text("Удалить аккаунт?") },
            text = { Text("Аккаунт и переписка будут удалены безвозвратно.") },
        )
    }
    // Drawn last, so it appears above the password and delete dialogs. Both OK and dismiss clear
    // the text, which closes it.
    infoDialog.value?.let { text ->
        AlertDialog(
            onDismissRequest = { infoDialog.value = null },
            confirmButton = { TextButton(onClick = { infoDialog.value = null }) { Text("OK") } },
            text = { Text(text) },
        )
    }
}
