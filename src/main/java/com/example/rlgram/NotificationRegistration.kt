package com.example.rlgram

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.example.rlgram.chat.MessagePreview
import com.example.rlgram.notifications.FcmTokenRegistrar

internal fun notificationRegistration(
    context: Context,
    notifyPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    authToken: MutableState<String>
) {
    val token = authToken.value
    // A blank token means no signed-in session, so neither push registration nor the permission
    // prompt happens.
    if (token.isBlank()) return
    FcmTokenRegistrar.registerIfAvailable(context, token)
    // POST_NOTIFICATIONS is a runtime permission only from API 33; older devices skip the prompt,
    // and registration above runs whether or not it is granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        notifyPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

/**
 * Keeps the first 72 characters of the preview, decrypted for its chat when the ids allow. The
 * ellipsis is added when the preview was cut: a 100-character text gives 72 characters plus "…".
 */
internal fun notificationPreview(raw: String, dmPeerUserId: Int? = null, conversationId: Int? = null, isGroup: Boolean = false): String {
    val t = MessagePreview.fromStoredText(raw, dmPeerUserId, conversationId, isGroup)
    var body = t.take(72)
    if (body.length < t.length) body += "…"
    return body
}
