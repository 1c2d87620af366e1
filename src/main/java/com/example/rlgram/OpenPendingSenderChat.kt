/*
 * Opens a direct-message chat with the sender held in pendingOpenSenderId, once the session is
 * ready and a token is present. The server call ensureDmConversation returns the conversation, and
 * its id, peer, secret flag and disappear timer fill a ChatTarget. The screen then switches to
 * chat on the Dialogs tab. Afterwards the pending id and the intent's open_sender_id extra are
 * cleared, so the same sender is not opened again.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.rlgram.network.EnsureDmRequest
import com.example.rlgram.network.RetrofitClient

internal suspend fun openPendingSenderChat(
    activity: MainActivity,
    sessionReady: MutableState<Boolean>,
    authToken: MutableState<String>,
    pendingOpenSenderId: MutableIntState,
    selectedChat: MutableState<ChatTarget?>,
    currentScreen: MutableState<String>,
    mainTab: MutableState<MainTab>
) {
    // A pending id of 0 or below means there is no sender to open.
    if (MainActivity.isSessionReady(sessionReady) && MainActivity.authToken(authToken).isNotBlank() && MainActivity.pendingOpenSenderId(pendingOpenSenderId) > 0) {
                try {
                    val response = RetrofitClient.api.ensureDmConversation(
                        MainActivity.authToken(authToken),
                        EnsureDmRequest(MainActivity.pendingOpenSenderId(pendingOpenSenderId))
                    )
                    if (response.isSuccessful) {
                        // If a successful reply has no body, the forced unwrap throws and the
                        // catch below absorbs it.
                        val body = response.body()!!
                        MainActivity.setSelectedChat(selectedChat, ChatTarget(
                            conversationId = body.conversationId,
                            type = "dm",
                            title = MainActivity.peerLabel(selectedChat, MainActivity.pendingOpenSenderId(pendingOpenSenderId)),
                            peerUserId = body.peerId,
                            isSecret = body.isSecret,
                            disappearSeconds = body.disappearSeconds
                        ))
                        MainActivity.setCurrentScreen(currentScreen, "chat")
                        MainActivity.setMainTab(mainTab, MainTab.Dialogs)
                    }
                } catch (e: Exception) {}
                // The pending sender is cleared whether or not the chat could be opened
                MainActivity.setPendingOpenSenderId(pendingOpenSenderId, 0)
                activity.intent?.removeExtra("open_sender_id")
            }
}
