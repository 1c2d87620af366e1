/*
 * Keeps a single Socket.IO connection for the chat app, turns its server events into typed updates
 * passed to registered callbacks, and sends chat, typing and call events back. connect builds the
 * socket once per token and attaches one handler per incoming event; each handler parses the JSON
 * payload and calls every listener in the matching map. Listeners are kept in maps keyed by a
 * random UUID, which the add method returns and the remove method takes. The socket, its token and
 * all listener maps live in this singleton: the maps survive a token change, and disconnect clears
 * them. Every emit uses a safe call, so events sent before connect or after disconnect are dropped
 * without error.
 */
package com.example.rlgram.network

import com.example.rlgram.call.CallSignal
import com.example.rlgram.call.IncomingCall
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import java.util.UUID

object SocketManager {

    /**
     * Null until connect and again after disconnect.
     */
    private var socket: Socket? = null
    /**
     * The JWT, without its Bearer prefix, that the current socket was built with; connect compares
     * against it to decide whether the socket can be reused.
     */
    private var socketToken: String? = null

    /** Слушатели новых сообщений из сокета */
    private val messageListeners = mutableMapOf<String, (MessageDto) -> Unit>()
    /** Слушатели полного объекта отредактированного сообщения (message_edited) */
    private val messageEditedListeners = mutableMapOf<String, (MessageDto) -> Unit>()
    /** Слушатели статусов (delivered / read) */
    private val messageStatusListeners = mutableMapOf<String, (MessageStatusUpdate) -> Unit>()
    /** Слушатели массовых прочтений */
    private val messagesReadListeners = mutableMapOf<String, (MessagesReadUpdate) -> Unit>()
    /** Слушатели ошибок отправки */
    private val messageErrorListeners = mutableMapOf<String, (MessageSendError) -> Unit>()
    /** Слушатели удаления сообщений */
    private val messageDeletedListeners = mutableMapOf<String, (MessageDeletedUpdate) -> Unit>()
    /** Слушатели presence */
    private val presenceListeners = mutableMapOf<String, (PresenceUpdate) -> Unit>()
    /** Слушатели «печатает…» */
    private val typingListeners = mutableMapOf<String, (TypingUpdate) -> Unit>()

    /**
     * optString reads a JSON null as the text "null", so a null key gives null like a missing or
     * blank one.
     */
    private fun JSONObject.optText(key: String) = if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

    /**
     * Missing or non-positive numeric fields become null, except id and sender_id, which fall back
     * to 0. Blank strings and JSON nulls also become null. For example, receiver_id 0 gives null,
     * which marks a message without a direct receiver.
     */
    private fun parseMessage(data: JSONObject): MessageDto {
        // id and sender_id fall back to 0, so later checks such as message.id > 0 tell a real
        // message from an incomplete payload.
        val id = data.optInt("id", 0)
        val senderId = data.optInt("sender_id", 0)
        val receiverId = data.optInt("receiver_id", 0).let { if (it > 0) it else null }
        val text = data.optString("text", "")
        val created = data.optString("created_at", "")
        // optInt without a fallback returns 0 for a missing key, so takeIf turns both a missing
        // key and 0 into null.
        val conv = data.optInt("conversation_id").takeIf { it > 0 }
        val sNick = data.optText("sender_nickname")
        val sTag = data.optText("sender_tag")
        // Checks both a JSON null and the literal text "null", so neither form is shown as an edit
        // time.
        val edited =
            if (data.isNull("edited_at")) null
            else data.optString("edited_at").takeIf { it.isNotBlank() && it != "null" }
        val deliveredAt = data.optText("delivered_at")
        val readAt = data.optText("read_at")
        val clientMessageId = data.optText("clientMessageId")
        val reply = data.optInt("reply_to_message_id").takeIf { it > 0 }
        val replyNick = data.optText("reply_nickname")
        val replyText = data.optText("reply_text")
        val fpUid = data.optInt("forward_profile_user_id").takeIf { it > 0 }
        val fpNick = data.optText("forward_profile_nickname")
        val fpTag = data.optText("forward_profile_tag")
        // Null when the key is absent and false when it is present but false, so callers can tell
        // an unset flag from a false one.
        val fHide = if (data.has("forward_hide_sender")) data.optBoolean("forward_hide_sender") else null
        return MessageDto(
            id = id,
            sender_id = senderId,
            receiver_id = receiverId,
            text = text,
            created_at = created,
            conversation_id = conv,
            sender_nickname = sNick,
            sender_tag = sTag,
            edited_at = edited,
            delivered_at = deliveredAt,
            read_at = readAt,
            clientMessageId = clientMessageId,
            reply_to_message_id = reply,
            reply_nickname = replyNick,
            reply_text = replyText,
            forward_profile_user_id = fpUid,
            forward_hide_sender = fHide,
            forward_profile_nickname = fpNick,
            forward_profile_tag = fpTag
        )
    }

    /**
     * Attaches the call events to a freshly built socket before it connects. Required fields are
     * read with getString or getInt, which throw JSONException when the key is missing; optional
     * ones use opt readers with fallbacks.
     */
    private fun registerCallHandlers(sock: Socket) {
        sock.on("call_incoming") { args ->
            if (args.isEmpty()) return@on
            // The first argument must be a JSONObject; any other type fails the cast.
            val data = args[0] as JSONObject
            // isVideo is true when the payload has no video key.
            val call = IncomingCall(
                callId = data.getString("callId"),
                callerId = data.getInt("callerId"),
                isVideo = data.optBoolean("video", true)
            )
            // Every incoming-call listener gets the call; nothing is filtered by caller or call
            // id.
            incomingCallListeners.values.forEach { it(call) }
        }
        sock.on("call_ringing") { args ->
            if (args.isEmpty()) return@on
            val data = args[0] as JSONObject
            val callId = data.getString("callId")
            val calleeId = data.getInt("calleeId")
            callRingingListeners.values.forEach { it(callId, calleeId) }
        }
        sock.on("call_accepted") { args ->
            if (args.isEmpty()) return@on
            val data = args[0] as JSONObject
            val callId = data.getString("callId")
            callAcceptedListeners.values.forEach { it(callId) }
        }
        sock.on("call_signal") { args ->
            if (args.isEmpty()) return@on
            val data = args[0] as JSONObject
            // optString returns an empty string for a missing key, and takeIf turns that into
            // null, so absent fields stay null.
            val signal = CallSignal(
                callId = data.getString("callId"),
                type = data.getString("type"),
                sdp = data.optString("sdp").takeIf { it.isNotEmpty() },
                candidate = data.optString("candidate").takeIf { it.isNotEmpty() },
                sdpMid = data.optString("sdpMid").takeIf { it.isNotEmpty() },
                sdpMLineIndex = if (data.has("sdpMLineIndex") && !data.isNull("sdpMLineIndex")) {
                    // Read only when present and not JSON null, so an index of 0 is passed on
                    // rather than treated as missing.
                    data.getInt("sdpMLineIndex")
                } else null
            )
            // Every signal listener is called here; the per-call filtering happens in the wrapper
            // installed by addCallSignalListener.
            callSignalListeners.values.forEach { it(signal) }
        }
        sock.on("call_ended") { args ->
            if (args.isEmpty()) return@on
            val data = args[0] as JSONObject
            val callId = data.getString("callId")
            // An empty or missing reason is passed as null.
            val reason = data.optString("reason").takeIf { it.isNotEmpty() }
            callEndedListeners.values.forEach { it(callId, reason) }
        }
        // call_unavailable and call_busy ignore any payload and report fixed user-facing text
        // through the shared call error listeners.
        sock.on("call_unavailable") {
            callErrorListeners.values.forEach { it("Собеседник не в сети") }
        }
        sock.on("call_busy") {
            callErrorListeners.values.forEach { it("Собеседник занят") }
        }
        sock.on("call_error") { args ->
            val msg = if (args.isEmpty()) "Ошибка звонка" else (args[0] as JSONObject).optString("message", "Ошибка звонка")
            callErrorListeners.values.forEach { it(msg) }
        }
    }

    fun connect(token: String) {
        // Stripping the prefix lets "Bearer abc" and "abc" compare as the same token below.
        val jwt = token.removePrefix("Bearer ")
        // A socket built for this token is kept, whether connected or still (re)connecting. A new
        // token (after a refresh) closes it and builds a fresh one; the listeners stay.
        if (socket != null && socketToken == jwt) return
        // The old socket's handlers were attached to that socket only, so they stop with it; the
        // new socket gets its own handlers below.
        socket?.disconnect()
        socketToken = jwt
        val options = IO.Options().apply {
            // The auth map is sent with the Socket.IO handshake.
            auth = mapOf("token" to jwt, "clientVersion" to "30")
            forceNew = false
            // The client reconnects on its own after a drop, keeping this socket object and the
            // handlers attached to it.
            reconnection = true
            path = NetworkConfig.socketIoPath()
        }
        val sock = IO.socket(NetworkConfig.socketOrigin(), options)
        // Handlers are attached before sock.connect(), so events arriving right after the
        // handshake are not missed.
        registerCallHandlers(sock)

        // runCatching prints parse failures instead of letting them escape the socket callback;
        // return@on inside it leaves the whole handler when there is no payload.
        sock.on("receive_message") { args ->
            runCatching {
                if (args.isEmpty()) return@on
                val message = parseMessage(args[0] as JSONObject)
                notifyMessageListeners(message)
                // A delivery ack is sent only for a message with a positive id and a direct
                // receiver; for example, receiver_id 0 becomes null in parseMessage, so no
                // message_delivered is emitted.
                if (message.id > 0 && message.receiver_id != null) {
                    sock.emit("message_delivered", JSONObject().put("messageId", message.id))
                }
            }.onFailure { it.printStackTrace() }
        }

        // message_sent payloads go to the same listeners as received ones, but no delivery ack is
        // sent for them.
        sock.on("message_sent") { args ->
            runCatching {
                if (args.isEmpty()) return@on
                notifyMessageListeners(parseMessage(args[0] as JSONObject))
            }.onFailure { it.printStackTrace() }
        }

        sock.on("message_edited") { args ->
            runCatching {
                if (args.isEmpty()) return@on
                val data = args[0] as JSONObject
                // A nested "message" object is parsed in full; otherwise a partial message is
                // built from the flat payload.
                val nested = data.optJSONObject("message")
                val dto = when {
                    nested != null -> parseMessage(nested)
                    else -> {
                        val id = data.optInt("messageId", 0)
                        // The flat form reads messageId rather than id. For conversationId and
                        // editedAt the camelCase key is tried first and the snake_case key is the
                        // fallback.
                        MessageDto(
                            id = id,
                            sender_id = data.optInt("sender_id", 0),
                            receiver_id = data.optInt("receiver_id", 0).let { if (it > 0) it else null },
                            text = data.optString("text", ""),
                            created_at = data.optString("created_at", ""),
                            conversation_id = data.optInt("conversationId").takeIf { it > 0 }
                                ?: data.optInt("conversation_id").takeIf { it > 0 },
                            edited_at = data.optString("editedAt").takeIf { it.isNotBlank() && it != "null" }
                                ?: data.optString("edited_at").takeIf { it.isNotBlank() && it != "null" }
                        )
                    }
                }
                // An edit with no positive id cannot be matched to a message, so it is dropped.
                if (dto.id > 0) {
                    notifyMessageEditedListeners(dto)
                }
            }.onFailure { it.printStackTrace() }
        }

        sock.on("typing_start") { args ->
            runCatching {
                if (args.isEmpty()) return@on
                val data = args[0] as JSONObject
                // A missing userId becomes 0; only the conversation id is checked below.
                val typing = TypingUpdate(
                    conversationId = data.optInt("conversationId", 0),
                    userId = data.optInt("userId", 0),
                    typing = true
                )
                // Updates without a positive conversation id are dropped, matching the check in
                // emitTypingStart.
                if (typing.conversationId > 0) {
                    typingListeners.values.forEach { it(typing) }
                }
            }.onFailure { it.printStackTrace() }
        }
        sock.on("typing_stop") { args ->
            runCatching {
                if (args.isEmpty()) return@on
                val data = args[0] as JSONObject
                // Same parsing as typing_start, but with typing set to false so listeners can
                // clear the indicator.
                val typing = TypingUpdate(
                    conversationId = data.optInt("conversationId", 0),
                    userId = data.optInt("userId", 0),
                    typing = false
                )
                if (typing.conversationId > 0) {
                    typingListeners.values.forEach { it(typing) }
                }
            }.onFailure { it.printStackTrace() }
        }

        sock.on("message_status") { args ->
            if (args.isEmpty()) return@on
            val data = args[0] as JSONObject
            // messageId is required and getInt throws without it; blank or JSON-null timestamps
            // become null through optText.
            val update = MessageStatusUpdate(
                messageId = data.getInt("messageId"),
                deliveredAt = data.optText("deliveredAt"),
                readAt = data.optText("readAt")
            )
            messageStatusListeners.values.forEach { it(update) }
        }

        sock.on("messages_read") { args ->
            if (args.isEmpty()) return@on
            val data = args[0] as JSONObject
            // A missing messageIds array gives an empty id list; readerId and lastReadMessageId
            // are still required.
            val arr = data.optJSONArray("messageIds")
            val ids = mutableListOf<Int>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    ids.add(arr.getInt(i))
                }
            }
            val update = MessagesReadUpdate(
                readerId = data.getInt("readerId"),
                messageIds = ids,
                lastReadMessageId = data.getInt("lastReadMessageId"),
                conversationId = if (data.has("conversationId")) data.getInt("conversationId") else null
            )
            messagesReadListeners.values.forEach { it(update) }
        }

        sock.on("message_error") { args ->
            if (args.isEmpty()) return@on
            val data = args[0] as JSONObject
            // Uses default text when the server sends no message; a blank clientMessageId becomes
            // null, so it cannot be matched to a pending send.
            val err = MessageSendError(
                message = data.optString("message", "Ошибка отправки"),
                clientMessageId = data.optString("clientMessageId").takeIf { it.isNotBlank() }
            )
            messageErrorListeners.values.forEach { it(err) }
        }

        sock.on("message_deleted") { args ->
            runCatching {
                if (args.isEmpty()) return@on
                val data = args[0] as JSONObject
                // Null when the key is absent, JSON null or not positive; for example,
                // conversationId 0 gives null.
                val conv = if (data.has("conversationId") && !data.isNull("conversationId")) {
                    data.optInt("conversationId").takeIf { it > 0 }
                } else {
                    null
                }
                val upd = MessageDeletedUpdate(
                    messageId = data.getInt("messageId"),
                    conversationId = conv
                )
                messageDeletedListeners.values.forEach { it(upd) }
            }.onFailure { it.printStackTrace() }
        }

        sock.on("presence") { args ->
            if (args.isEmpty()) return@on
            val data = args[0] as JSONObject
            // online is false when the key is missing, and a blank lastSeenAt becomes null.
            val update = PresenceUpdate(
                userId = data.getInt("userId"),
                online = data.optBoolean("online", false),
                lastSeenAt = data.optString("lastSeenAt").takeIf { it.isNotBlank() }
            )
            presenceListeners.values.forEach { it(update) }
        }

        sock.connect()
        // Stored only after every handler is attached, so a later connect call with the same token
        // reuses this socket.
        socket = sock
    }

    /**
     * mutableMapOf gives a LinkedHashMap, so listeners are called in the order they were added.
     * The returned id is the only handle for removing the listener.
     */
    fun addMessageListener(listener: (MessageDto) -> Unit): String {
        val id = UUID.randomUUID().toString()
        messageListeners[id] = listener
        return id
    }

    /**
     * Removing an unknown or already removed id does nothing.
     */
    fun removeMessageListener(id: String) {
        messageListeners.remove(id)
    }

    fun addMessageEditedListener(listener: (MessageDto) -> Unit): String {
        val id = UUID.randomUUID().toString()
        messageEditedListeners[id] = listener
        return id
    }

    fun removeMessageEditedListener(id: String) {
        messageEditedListeners.remove(id)
    }

    fun addTypingListener(listener: (TypingUpdate) -> Unit): String {
        val id = UUID.randomUUID().toString()
        typingListeners[id] = listener
        return id
    }

    fun removeTypingListener(id: String) {
        typingListeners.remove(id)
    }

    /**
     * Non-positive conversation ids are not sent; the receiving handlers drop them too.
     */
    fun emitTypingStart(conversationId: Int) {
        if (conversationId <= 0) return
        socket?.emit("typing_start", JSONObject().put("conversationId", conversationId))
    }

    fun emitTypingStop(conversationId: Int) {
        if (conversationId <= 0) return
        socket?.emit("typing_stop", JSONObject().put("conversationId", conversationId))
    }

    fun addMessageStatusListener(listener: (MessageStatusUpdate) -> Unit): String {
        val id = UUID.randomUUID().toString()
        messageStatusListeners[id] = listener
        return id
    }

    fun removeMessageStatusListener(id: String) {
        messageStatusListeners.remove(id)
    }

    fun addMessagesReadListener(listener: (MessagesReadUpdate) -> Unit): String {
        val id = UUID.randomUUID().toString()
        messagesReadListeners[id] = listener
        return id
    }

    fun removeMessagesReadListener(id: String) {
        messagesReadListeners.remove(id)
    }

    fun addMessageErrorListener(listener: (MessageSendError) -> Unit): String {
        val id = UUID.randomUUID().toString()
        messageErrorListeners[id] = listener
        return id
    }

    fun removeMessageErrorListener(id: String) {
        messageErrorListeners.remove(id)
    }

    fun addMessageDeletedListener(listener: (MessageDeletedUpdate) -> Unit): String {
        val id = UUID.randomUUID().toString()
        messageDeletedListeners[id] = listener
        return id
    }

    fun removeMessageDeletedListener(id: String) {
        messageDeletedListeners.remove(id)
    }

    fun addPresenceListener(listener: (PresenceUpdate) -> Unit): String {
        val id = UUID.randomUUID().toString()
        presenceListeners[id] = listener
        return id
    }

    fun removePresenceListener(id: String) {
        presenceListeners.remove(id)
    }

    /**
     * The values are iterated in place, so a listener must not add or remove message listeners
     * from inside its callback, or LinkedHashMap throws ConcurrentModificationException.
     */
    private fun notifyMessageListeners(message: MessageDto) {
        messageListeners.values.forEach { it(message) }
    }

    private fun notifyMessageEditedListeners(message: MessageDto) {
        messageEditedListeners.values.forEach { it(message) }
    }

    // ── Слушатели для звонков ────────────────────────────────────────────
    private val incomingCallListeners  = mutableMapOf<String, (IncomingCall) -> Unit>()
    /**
     * The call maps use the same UUID-key scheme. call_unavailable, call_busy and call_error all
     * report through callErrorListeners.
     */
    private val callRingingListeners   = mutableMapOf<String, (callId: String, calleeId: Int) -> Unit>()
    private val callAcceptedListeners  = mutableMapOf<String, (callId: String) -> Unit>()
    private val callSignalListeners    = mutableMapOf<String, (CallSignal) -> Unit>()
    private val callEndedListeners     = mutableMapOf<String, (callId: String, reason: String?) -> Unit>()
    private val callErrorListeners     = mutableMapOf<String, (message: String) -> Unit>()

    fun addIncomingCallListener(listener: (IncomingCall) -> Unit): String =
        UUID.randomUUID().toString().also { incomingCallListeners[it] = listener }
    fun removeIncomingCallListener(id: String) { incomingCallListeners.remove(id) }

    fun addCallRingingListener(listener: (callId: String, calleeId: Int) -> Unit): String =
        UUID.randomUUID().toString().also { callRingingListeners[it] = listener }
    fun removeCallRingingListener(id: String) { callRingingListeners.remove(id) }

    fun addCallAcceptedListener(listener: (callId: String) -> Unit): String =
        UUID.randomUUID().toString().also { callAcceptedListeners[it] = listener }
    fun removeCallAcceptedListener(id: String) { callAcceptedListeners.remove(id) }

    /**
     * Wraps the listener so it sees only signals for this callId; for example, a listener added
     * for call "a" ignores a signal for "b". The returned id removes the wrapper, and with it the
     * listener.
     */
    fun addCallSignalListener(callId: String, listener: (CallSignal) -> Unit): String {
        val id = UUID.randomUUID().toString()
        callSignalListeners[id] = { signal ->
            if (signal.callId == callId) listener(signal)
        }
        return id
    }
    fun removeCallSignalListener(id: String) { callSignalListeners.remove(id) }

    fun addCallEndedListener(listener: (callId: String, reason: String?) -> Unit): String =
        UUID.randomUUID().toString().also { callEndedListeners[it] = listener }
    fun removeCallEndedListener(id: String) { callEndedListeners.remove(id) }

    fun addCallErrorListener(listener: (message: String) -> Unit): String =
        UUID.randomUUID().toString().also { callErrorListeners[it] = listener }
    fun removeCallErrorListener(id: String) { callErrorListeners.remove(id) }

    // ── Emit для звонков ────────────────────────────────────────────────
    fun inviteCall(calleeId: Int, video: Boolean = true) {
        // Sends only the callee id and the video flag.
        socket?.emit("call_invite", JSONObject().apply {
            put("calleeId", calleeId)
            put("video", video)
        })
    }
    fun acceptCall(callId: String) {
        socket?.emit("call_accept", JSONObject().put("callId", callId))
    }
    fun rejectCall(callId: String) {
        socket?.emit("call_reject", JSONObject().put("callId", callId))
    }
    fun endCall(callId: String) {
        socket?.emit("call_end", JSONObject().put("callId", callId))
    }
    fun sendCallSignal(
        callId: String,
        type: String,
        sdp: String? = null,
        candidate: String? = null,
        sdpMid: String? = null,
        sdpMLineIndex: Int? = null
    ) {
        // Optional fields are left out when null; the call_signal handler reads missing keys back
        // as null, so the round trip keeps them absent.
        socket?.emit("call_signal", JSONObject().apply {
            put("callId", callId)
            put("type", type)
            if (sdp != null) put("sdp", sdp)
            if (candidate != null) put("candidate", candidate)
            if (sdpMid != null) put("sdpMid", sdpMid)
            if (sdpMLineIndex != null) put("sdpMLineIndex", sdpMLineIndex)
        })
    }

    /**
     * Отправка сообщения через сокет.
     */
    fun sendMessage(
        text: String,
        clientMessageId: String? = null,
        receiverId: Int? = null,
        conversationId: Int? = null,
        replyToMessageId: Int? = null,
        forwardProfileUserId: Int? = null,
        forwardHideSender: Boolean = false
    ) {
        // Null arguments are left out of the payload, and forwardHideSender is sent only when
        // true, so a missing key means false. Keys here are camelCase, while received messages use
        // snake_case.
        val payload = JSONObject().apply {
            put("text", text)
            receiverId?.let { put("receiverId", it) }
            conversationId?.let { put("conversationId", it) }
            clientMessageId?.let { put("clientMessageId", it) }
            replyToMessageId?.let { put("replyToMessageId", it) }
            forwardProfileUserId?.let { put("forwardProfileUserId", it) }
            if (forwardHideSender) put("forwardHideSender", true)
        }
        // Without a socket the message is dropped and not queued.
        socket?.emit("send_message", payload)
    }

    /**
     * Clears the socket and token so the next connect builds a fresh socket even for the same
     * token. It also clears every listener map, so listeners must be added again after
     * reconnecting.
     */
    fun disconnect() {
        socket?.disconnect()
        socket = null
        socketToken = null
        messageListeners.clear()
        messageEditedListeners.clear()
        messageStatusListeners.clear()
        messagesReadListeners.clear()
        messageErrorListeners.clear()
        messageDeletedListeners.clear()
        presenceListeners.clear()
        typingListeners.clear()
        incomingCallListeners.clear()
        callRingingListeners.clear()
        callAcceptedListeners.clear()
        callSignalListeners.clear()
        callEndedListeners.clear()
        callErrorListeners.clear()
        OfflineSync.ackListenerBound = false
    }
}
