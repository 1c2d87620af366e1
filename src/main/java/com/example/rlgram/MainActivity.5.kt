package com.example.rlgram

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.example.rlgram.data.ThemeMode
import com.example.rlgram.network.MessageDto
import com.example.rlgram.network.SessionTokenHolder
import com.example.rlgram.network.SocketManager
import com.example.rlgram.notifications.MessageNotificationHelper
import com.example.rlgram.work.DialogPollScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    companion object {

        /**
         * Shows the message and then clears every piece of call UI state, so no active call,
         * incoming call or overlay is left behind after a call error.
         */
        private fun showCallError(
            context: Context,
            msg: String,
            activeCall: MutableState<ActiveCallUi?>,
            incomingCall: MutableState<IncomingCall?>,
            callOverlayShown: MutableState<Boolean>,
        ) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            setActiveCall(activeCall, null)
            setIncomingCall(incomingCall, null)
            setCallOverlayShown(callOverlayShown, false)
        }

        private fun callListenerEffect(
            usernameInput: MutableState<String>,
            currentUserId: MutableIntState,
            activeConversationId: Int?,
            peerId: Int?,
            activity: MainActivity,
            chatTarget: MutableState<ChatTarget?>,
            scope: DisposableEffectScope,
        ): DisposableEffectResult {
            // Without a username and a positive user id there is no listener to add, so disposing
            // does nothing. After logout sets the user id to 0, no listener is added.
            if (usernameInputValue(usernameInput).isEmpty() || currentUserIdValue(currentUserId) <= 0) {
                return scope.onDispose { }
            }
            val listener: (MessageDto) -> Unit = { msg ->
                onMessageReceived(
                    activeConversationId,
                    peerId,
                    activity,
                    currentUserId,
                    chatTarget,
                    msg,
                )
            }
            // The id is kept so that dispose removes exactly the listener this effect added. Each
            // run of the effect therefore holds at most one listener.
            val listenerId = SocketManager.addMessageListener(listener)
            return scope.onDispose { SocketManager.removeMessageListener(listenerId) }
        }

        private fun onMessageReceived(
            activeConversationId: Int?,
            peerId: Int?,
            activity: MainActivity,
            currentUserId: MutableIntState,
            chatTarget: MutableState<ChatTarget?>,
            msg: MessageDto,
        ) {
            // Messages sent by the current user never raise a notification.
            if (msg.sender_id == currentUserIdValue(currentUserId)) return
            val myId = currentUserIdValue(currentUserId)
            // Messages of the chat that is open right now are not notified
            val isSameChat = when {
                // A positive conversation id is compared only with the open conversation. When no
                // conversation is open, this branch and the next both fail, so the message counts
                // as another chat.
                msg.conversation_id != null &&
                    (msg.conversation_id ?: 0) > 0 &&
                    activeConversationId != null -> msg.conversation_id == activeConversationId
                // A direct message, one with no conversation id, belongs to the open peer chat if
                // that peer is either the sender or the receiver.
                peerId != null && peerId > 0 && msg.conversation_id == null -> {
                    msg.sender_id == peerId || msg.receiver_id == peerId
                }
                else -> false
            }
            if (isSameChat) return
            // A direct message addressed to someone else is dropped. Messages with a conversation
            // id pass this check whatever their receiver_id.
            if (msg.conversation_id == null && msg.receiver_id != myId) return
            // The notification is posted on the UI thread, whatever thread the socket listener
            // runs on.
            activity.runOnUiThread { notifyIncomingMessage(activity, msg, chatTarget) }
        }

        private fun notifyIncomingMessage(
            activity: MainActivity,
            dto: MessageDto,
            chatTarget: MutableState<ChatTarget?>,
        ) {
            val peerName = peerLabel(chatTarget, dto.sender_id)
            MessageNotificationHelper.notifyNewMessage(
                activity,
                peerName,
                notificationPreview(dto.text),
                (dto.conversation_id ?: dto.sender_id) + 100_000,
                dto.sender_id,
            )
        }

        private fun handleBack(
            activity: MainActivity,
            screen: MutableState<String>,
            currentTab: MutableState<MainTab>,
            pendingCallReturn: MutableState<Boolean>,
            navIndex: MutableIntState,
            currentChat: MutableState<ChatTarget?>,
        ) {
            when (screenValue(screen)) {
                "login" -> setScreen(screen, "welcome")
                "register" -> setScreen(screen, "login")
                "welcome" -> activity.finish()
                "home" -> if (currentTabValue(currentTab) == MainTab.Profile) {
                    setCurrentTab(currentTab, MainTab.Dialogs)
                } else {
                    activity.finish()
                }
                "chat" -> {
                    setScreen(screen, "home")
                    setCurrentTab(currentTab, MainTab.Dialogs)
                }
                "premium" -> setScreen(screen, "home")
                "pinSettings" -> setScreen(screen, "home")
                "decoySettings" -> setScreen(screen, "premium")
                "specialPins" -> setScreen(screen, "premium")
                "peerProfile", "groupInfo" -> {
                    // When the profile was opened from a call, back goes to home with nav index 0
                    // instead of the chat. The flag is consumed so the next back behaves normally.
                    if (hasPendingCallReturnValue(pendingCallReturn)) {
                        setPendingCallReturn(pendingCallReturn, false)
                        setNavIndex(navIndex, 0)
                        setScreen(screen, "home")
                    } else {
                        setScreen(screen, "chat")
                    }
                }
                "sharedMedia" -> {
                    val chat = currentChatTargetValue(currentChat)
                    // Returns to whichever info screen fits the current chat. A null chat leads to
                    // peerProfile.
                    setScreen(screen, if (chat?.isGroup == true) "groupInfo" else "peerProfile")
                }
            }
        }

        private fun pendingPermissionAction(
            pendingAction: MutableState<(() -> Unit)?>,
        ): (() -> Unit)? = pendingAction.value

        private fun onCallPermissionsResult(
            context: Context,
            pendingAction: MutableState<(() -> Unit)?>,
            grants: Map<String, Boolean>,
        ) {
            // Every requested permission must be granted. An empty result map also counts as all
            // granted, so the pending action runs.
            val allGranted = grants.values.all { it }
            if (!allGranted) {
                Toast.makeText(context, "Нужны разрешения для звонка", Toast.LENGTH_SHORT).show()
                // The pending action is dropped on refusal, so a later grant cannot start an old
                // call.
                setPendingPermissionAction(pendingAction, null)
                return
            }
            pendingPermissionAction(pendingAction)?.invoke()
            // Cleared after running, so each stored action runs at most once.
            setPendingPermissionAction(pendingAction, null)
        }

        private fun requestCallPermissions(
            permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
            context: Context,
            pendingAction: MutableState<(() -> Unit)?>,
            video: Boolean,
            onGranted: () -> Unit,
        ) {
            // Audio is always required. The camera is required only for video calls.
            val required = mutableListOf(Manifest.permission.RECORD_AUDIO)
            if (video) required.add(Manifest.permission.CAMERA)
            val missing = required.filter {
                ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
            }
            // Nothing is missing, so the action runs at once without showing a system dialog.
            if (missing.isEmpty()) {
                onGranted()
                return
            }
            // The action must be stored before launching, because the result callback reads it
            // from this state.
            setPendingPermissionAction(pendingAction, onGranted)
            permissionLauncher.launch(missing.toTypedArray())
        }

        private fun onDownloadLinkLogin(context: Context, url: String) {
                openAppDownloadPage(context, url)
            }

        private fun goToLogin(screen: MutableState<String>) {
                setScreen(screen, "login")
            }

        private fun goToRegister(screen: MutableState<String>) {
                setScreen(screen, "register")
            }

        private fun onDownloadLinkRegister(context: Context, url: String) {
                openAppDownloadPage(context, url)
            }

        private fun onLoginSubmit(
            activity: MainActivity,
            screen: MutableState<String>,
            currentTab: MutableState<MainTab>,
            currentUserId: MutableIntState,
            hasPendingCallReturn: MutableState<Boolean>,
            currentChat: MutableState<ChatTarget?>,
            username: String,
            password: String,
            callback: (Boolean) -> Unit,
        ) {
                activity.lifecycleScope.launch {
                    loginSubmit(callback, username, password, activity, screen, currentTab, currentUserId, activity, hasPendingCallReturn, currentChat)
                }
            }

        private fun goToRegisterFromLogin(screen: MutableState<String>) {
                setScreen(screen, "register")
            }

        private fun onDownloadLinkSettings(context: Context, url: String) {
                openAppDownloadPage(context, url)
            }

        private fun onRegisterSubmit(
            activity: MainActivity,
            screen: MutableState<String>,
            login: String,
            nickname: String,
            password: String,
            callback: (Boolean, String?) -> Unit,
        ) {
                activity.lifecycleScope.launch {
                    registerSubmit(callback, login, nickname, password, screen)
                }
            }

        private fun goToLoginAfterRegister(screen: MutableState<String>) {
                setScreen(screen, "login")
            }

        private fun onRememberChanged(
            context: MainActivity,
            isBusy: MutableState<Boolean>,
            rememberMe: MutableState<Boolean>,
            hasPendingCallReturn: MutableState<Boolean>,
            currentUserId: MutableIntState,
            screen: MutableState<String>,
            value: Boolean,
        ) {
                // Changes are ignored while busy. The switch updates right away, and saving
                // happens on IO.
                if (isBusyValue(isBusy)) return
                setRememberMe(rememberMe, value)
                context.lifecycleScope.launch(Dispatchers.IO) {
                    rememberChangedBackground(context, value, hasPendingCallReturn, currentUserId, screen)
                }
            }

        private fun saveThemeMode(
            activity: MainActivity,
            mode: ThemeMode,
        ) {
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    saveThemeModeBackground(activity, mode)
                }
            }

        private fun onTabSelected(currentTab: MutableState<MainTab>, tab: MainTab) {
                setCurrentTab(currentTab, tab)
            }

        private fun onChatOpened(
            currentChat: MutableState<ChatTarget?>,
            screen: MutableState<String>,
            chat: ChatTarget,
        ) { setChatTarget(currentChat, chat)
                setScreen(screen, "chat")
            }

        private fun onLogout(
            context: MainActivity,
            usernameInput: MutableState<String>,
            passwordInput: MutableState<String>,
            currentUserId: MutableIntState,
            isBusy: MutableState<Boolean>,
            currentTab: MutableState<MainTab>,
            screen: MutableState<String>,
        ) {
                // Local storage is cleared in the background. The in-memory logout below happens
                // at once and does not wait for it.
                context.lifecycleScope.launch(Dispatchers.IO) {
                    clearLocalSession(context)
                }
                // Polling, the session token and the socket are shut down before the UI returns to
                // login.
                DialogPollScheduler.cancel(context)
                SessionTokenHolder.clear()
                SocketManager.disconnect()
                setUsernameInput(usernameInput, "")
                setPasswordInput(passwordInput, "")
                // A user id of 0 stops callListenerEffect from adding message listeners.
                setCurrentUserId(currentUserId, 0)
                setBusy(isBusy, false)
                setCurrentTab(currentTab, MainTab.Dialogs)
                setScreen(screen, "login")
            }

        private fun onLogoutFromSettings(
            context: MainActivity,
            usernameInput: MutableState<String>,
            passwordInput: MutableState<String>,
            currentUserId: MutableIntState,
            isBusy: MutableState<Boolean>,
            currentTab: MutableState<MainTab>,
            screen: MutableState<String>,
        ) {
                context.lifecycleScope.launch(Dispatchers.IO) {
                    clearLocalSessionFromSettings(context)
                }
                DialogPollScheduler.cancel(context)
                SessionTokenHolder.clear()
                SocketManager.disconnect()
                setUsernameInput(usernameInput, "")
                setPasswordInput(passwordInput, "")
                setCurrentUserId(currentUserId, 0)
                setBusy(isBusy, false)
                setCurrentTab(currentTab, MainTab.Dialogs)
                setScreen(screen, "login")
            }

        private fun onPremiumClicked(isBusy: MutableState<Boolean>, screen: MutableState<String>) {
                if (!isBusyValue(isBusy)) setScreen(screen, "premium")
            }

        private fun onAdminQrClicked(
            isBusy: MutableState<Boolean>,
            adminQrCode: MutableState<String?>,
            screen: MutableState<String>,
        ) {
                if (isBusyValue(isBusy)) return
                // The previous code is cleared before the screen opens, so an old QR code is never
                // shown.
                setAdminQrCode(adminQrCode, null)
                setScreen(screen, "adminQr")
            }

        private fun onWebQrClicked(
            isBusy: MutableState<Boolean>,
            webQrCode: MutableState<String?>,
            screen: MutableState<String>,
        ) {
                if (isBusyValue(isBusy)) return
                setWebQrCode(webQrCode, null)
                setScreen(screen, "webQr")
            }

        private fun goToPinSettings(screen: MutableState<String>) {
            setScreen(screen, "pinSettings")
        }

        private fun goToHome(screen: MutableState<String>) {
            setScreen(screen, "home")
        }
    }
}
