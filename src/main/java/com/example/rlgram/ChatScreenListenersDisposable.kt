/*
 * Removes eight socket listeners when the Compose effect holding this result is disposed, each by
 * the id it was registered under, and then resets the peer-typing flag to false.
 */
package com.example.rlgram

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.example.rlgram.network.SocketManager

class ChatScreenListenersDisposable(
    private val listenerId: String,
    private val statusListenerId: String,
    private val readListenerId: String,
    private val errorListenerId: String,
    private val deleteListenerId: String,
    private val presenceListenerId: String,
    private val typingListenerId: String,
    private val editedListenerId: String,
    private val peerTyping: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        SocketManager.removeMessageListener(listenerId)
        SocketManager.removeMessageStatusListener(statusListenerId)
        SocketManager.removeMessagesReadListener(readListenerId)
        SocketManager.removeMessageErrorListener(errorListenerId)
        SocketManager.removeMessageDeletedListener(deleteListenerId)
        SocketManager.removePresenceListener(presenceListenerId)
        SocketManager.removeTypingListener(typingListenerId)
        SocketManager.removeMessageEditedListener(editedListenerId)
        // The flag is reset only after the typing listener is removed, so no later typing event
        // can set it back to true through that listener.
        peerTyping.value = false
    }

}
