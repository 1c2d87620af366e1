/*
 * Forwards one message to the dialog's conversation through the REST API. Only if that call
 * succeeds and the include-profile flag is set does it fetch the original sender's profile and
 * send it as an encrypted profile envelope over the socket. The three forward states are reset
 * whatever the outcome.
 */
package com.example.rlgram

import com.example.rlgram.chat.ChatPayload
import com.example.rlgram.network.CryptoManager
import com.example.rlgram.network.DialogItemDto
import com.example.rlgram.network.ForwardMessagesRequest
import com.example.rlgram.network.MessageDto
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.SocketManager

/** Mesajı yönləndir; seçilibsə göndərənin profil kartını da göndər */
suspend fun forwardMessageWithProfile(
    authToken: String,
    msg: MessageDto,
    d: DialogItemDto,
    forwardHideSender: androidx.compose.runtime.MutableState<Boolean>,
    forwardIncludeProfile: androidx.compose.runtime.MutableState<Boolean>,
    forwardMessage: androidx.compose.runtime.MutableState<MessageDto?>
) {
    val forwardResponse = RetrofitClient.api.forwardMessages(
        token = authToken,
        body = ForwardMessagesRequest(
            messageIds = listOf(msg.id),
            conversationId = d.conversationId(),
            hideSender = forwardHideSender.value,
            includeProfile = forwardIncludeProfile.value
        )
    )
    if (forwardResponse.isSuccessful && forwardIncludeProfile.value) {
        // The stored forward-profile user is preferred, and sender_id is used only when positive,
        // so a sender id of 0 with no forward profile skips the card.
        val origSenderId = msg.forward_profile_user_id ?: msg.sender_id.takeIf { it > 0 }
        if (origSenderId != null && origSenderId > 0) {
            // Any failure while fetching, encrypting or sending the card is swallowed and does not
            // affect the forward already done.
            try {
                val profRes = RetrofitClient.api.getUserProfile(authToken, origSenderId)
                val u = profRes.body()?.user
                // A missing profile body still yields a card, with the name falling back from
                // nickname to username and possibly null.
                val profilePayload = ChatPayload.envelopeProfile(origSenderId, u?.nickname ?: u?.username, u?.tag)
                // Groups get no receiver id; a direct dialog with peer_id 7 sends to user 7.
                val otherId = d.peer_id?.takeIf { d.type != "group" && it > 0 }
                val convId = d.conversationId()
                val isGroup = d.type == "group"
                val textToSend = CryptoManager.encryptForChat(authToken, profilePayload, otherId, convId, isGroup)
                SocketManager.sendMessage(textToSend, receiverId = otherId, conversationId = convId)
            } catch (_: Exception) {}
        }
    }
    // This also runs when the forward failed, closing the forward state and clearing both options.
    forwardMessage.value = null
    forwardHideSender.value = false
    forwardIncludeProfile.value = false
}
