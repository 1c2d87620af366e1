/*
 * Declares the Retrofit contract for the app's REST backend: authentication, dialogs and messages,
 * groups and their encryption key wraps, media blobs, blocking, PIN security, premium and client
 * config. Except for register, login, refreshToken and the two config reads, every call takes the
 * Authorization header value as an argument, so the caller supplies the token on each request.
 * Each method returns a Retrofit Response, so a non-2xx status reaches the caller as data instead
 * of an exception. The caller can pass errorBody to parseApiError and the status code to
 * userVisibleHttpError.
 */
package com.example.rlgram.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url
import okhttp3.MultipartBody

/**
 * Retrofit builds the implementation at runtime, and relative paths resolve against the client's
 * base URL. Because each suspend method returns Response, only transport failures such as an
 * IOException are thrown. HTTP errors must be checked through isSuccessful and code.
 */
interface ApiService {

    /**
     * Registration, login and refresh send no Authorization header, so they can be called before a
     * token exists or after it has become invalid.
     */
    @POST("auth/register")
    suspend fun register(@Body request: RegisterRequest): Response<RegisterResponse>

    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    /**
     * Exchanges the request body for new credentials. It takes no header, so it still works when
     * the current access token is rejected.
     */
    @POST("auth/refresh")
    suspend fun refreshToken(@Body body: RefreshTokenRequest): Response<RefreshTokenResponse>

    @POST("auth/change-password")
    suspend fun changePassword(
        @Header("Authorization") token: String,
        @Body body: ChangePasswordRequest
    ): Response<SimpleMessageResponse>

    @POST("auth/web/qr/approve")
    suspend fun approveWebQrSession(
        @Header("Authorization") token: String,
        @Body body: WebQrApproveRequest
    ): Response<SimpleMessageResponse>

    @GET("users/search")
    suspend fun searchUsers(
        @Header("Authorization") token: String,
        @Query("q") query: String
    ): Response<SearchUsersResponse>

    /**
     * The Kotlin default of 0 is filled in at the call site, so archived=0 is always sent unless
     * the caller passes another value.
     */
    @GET("messages/dialogs/list")
    suspend fun getDialogs(
        @Header("Authorization") token: String,
        @Query("archived") archived: Int = 0
    ): Response<DialogsResponse>

    /**
     * The path segment is named userId, unlike getConversationMessages further down, which
     * addresses a conversation id.
     */
    @GET("messages/{userId}")
    suspend fun getMessages(
        @Header("Authorization") token: String,
        @Path("userId") userId: Int
    ): Response<MessagesResponse>

    /**
     * The response is the created MessageDto itself, not a list wrapper.
     */
    @POST("messages")
    suspend fun sendMessage(
        @Header("Authorization") token: String,
        @Body request: SendMessageRequest
    ): Response<MessageDto>

    @GET
    suspend fun getProfile(
        @Url url: String,
        @Header("Authorization") token: String
    ): Response<ProfileResponse>

    @Multipart
    @POST("users/avatar")
    suspend fun uploadAvatar(
        @Header("Authorization") token: String,
        @Part file: MultipartBody.Part
    ): Response<AvatarUploadResponse>

    @POST("users/fcm-token")
    suspend fun registerFcmToken(
        @Header("Authorization") token: String,
        @Body body: FcmTokenRequest
    ): Response<SimpleMessageResponse>

    @HTTP(method = "DELETE", path = "users/fcm-token", hasBody = true)
    suspend fun unregisterFcmToken(
        @Header("Authorization") token: String,
        @Body body: FcmTokenRequest
    ): Response<SimpleMessageResponse>

    /**
     * The slot query parameter is required, so each call reads one slot's decoy messages.
     */
    @GET("decoy/messages")
    suspend fun getDecoyMessages(
        @Header("Authorization") token: String,
        @Query("slot") slot: Int,
    ): Response<DecoyMessagesResponse>

    @GET("decoy/contacts")
    suspend fun getDecoyContacts(
        @Header("Authorization") token: String,
    ): Response<DecoyContactsResponse>

    /**
     * Response<Void> means any body is discarded, and success can only be judged from the status
     * code.
     */
    @PUT("decoy/contacts")
    suspend fun updateDecoyContacts(
        @Header("Authorization") token: String,
        @Body body: DecoyContactsUpdateRequest,
    ): Response<Void>

    @GET("groups/{conversationId}")
    suspend fun getGroupDetails(
        @Header("Authorization") token: String,
        @Path("conversationId") conversationId: Int,
    ): Response<GroupDetailsResponse>

    /**
     * Search runs on the server within one conversation, and the q text is URL-encoded into the
     * query string.
     */
    @GET("conversations/{conversationId}/messages/search")
    suspend fun searchConversationMessages(
        @Header("Authorization") token: String,
        @Path("conversationId") conversationId: Int,
        @Query("q") query: String,
    ): Response<MessagesResponse>

    /**
     * The edited message comes back wrapped in SingleMessageResponse.
     */
    @PATCH("messages/{messageId}")
    suspend fun editMessage(
        @Header("Authorization") token: String,
        @Path("messageId") messageId: Int,
        @Body body: EditMessageRequest,
    ): Response<SingleMessageResponse>

    /**
     * Returns no body, so a 2xx status is the only confirmation that the read mark was stored.
     */
    @POST("messages/read")
    suspend fun markConversationRead(
        @Header("Authorization") token: String,
        @Body body: MarkReadRequest,
    ): Response<Void>

    @PATCH("conversations/{conversationId}/disappear")
    suspend fun setConversationDisappear(
        @Header("Authorization") token: String,
        @Path("conversationId") conversationId: Int,
        @Body body: DisappearSecondsRequest,
    ): Response<DisappearSecondsResponse>

    @PATCH("conversations/{conversationId}/archive")
    suspend fun archiveConversation(
        @Header("Authorization") token: String,
        @Path("conversationId") conversationId: Int,
    ): Response<Void>

    @PATCH("conversations/{conversationId}/unarchive")
    suspend fun unarchiveConversation(
        @Header("Authorization") token: String,
        @Path("conversationId") conversationId: Int,
    ): Response<Void>

    /**
     * Mute and pin share MutePinRequest but go to separate paths, so the same body type drives two
     * different flags.
     */
    @PATCH("conversations/{conversationId}/mute")
    suspend fun muteConversation(
        @Header("Authorization") token: String,
        @Path("conversationId") conversationId: Int,
        @Body body: MutePinRequest,
    ): Response<Void>

    @PATCH("conversations/{conversationId}/pin")
    suspend fun pinConversation(
        @Header("Authorization") token: String,
        @Path("conversationId") conversationId: Int,
        @Body body: MutePinRequest,
    ): Response<Void>

    /**
     * The same conversations/{id}/pin path answers GET, POST and DELETE for the pinned message.
     * PATCH on it goes to pinConversation, which is a different action.
     */
    @GET("conversations/{conversationId}/pin")
    suspend fun getConversationPinnedMessage(
        @Header("Authorization") token: String,
        @Path("conversationId") conversationId: Int,
    ): Response<PinnedMessageResponse>

    @POST("conversations/{conversationId}/pin")
    suspend fun pinConversationMessage(
        @Header("Authorization") token: String,
        @Path("conversationId") conversationId: Int,
        @Body body: PinMessageRequest,
    ): Response<PinMessageActionResponse>

    @DELETE("conversations/{conversationId}/pin")
    suspend fun unpinConversationMessage(
        @Header("Authorization") token: String,
        @Path("conversationId") conversationId: Int,
    ): Response<SimpleMessageResponse>

    /**
     * The path variable here is peerId, not a conversation id, so callers must pass the other
     * user's id.
     */
    @DELETE("messages/conversation/{peerId}")
    suspend fun deleteConversation(
        @Header("Authorization") token: String,
        @Path("peerId") peerId: Int,
    ): Response<Void>

    /**
     * Also a DELETE with a body. When the caller omits the body, a default DeleteMessageRequest()
     * is constructed and serialized.
     */
    @HTTP(method = "DELETE", path = "messages/{messageId}", hasBody = true)
    suspend fun deleteMessage(
        @Header("Authorization") token: String,
        @Path("messageId") messageId: Int,
        @Body body: DeleteMessageRequest = DeleteMessageRequest(),
    ): Response<Void>

    @GET("messages/conversation/{conversationId}")
    suspend fun getConversationMessages(
        @Header("Authorization") token: String,
        @Path("conversationId") conversationId: Int,
    ): Response<MessagesResponse>

    @POST("users/{userId}/report")
    suspend fun reportUser(
        @Header("Authorization") token: String,
        @Path("userId") userId: Int,
        @Body body: ReportUserRequest
    ): Response<SimpleMessageResponse>

    /**
     * Block, unblock and status all return BlockStatusResponse, so the caller can update its state
     * from any of the three without another read.
     */
    @GET("users/{userId}/block-status")
    suspend fun getBlockStatus(
        @Header("Authorization") token: String,
        @Path("userId") userId: Int
    ): Response<BlockStatusResponse>

    @POST("users/{userId}/block")
    suspend fun blockUser(
        @Header("Authorization") token: String,
        @Path("userId") userId: Int
    ): Response<BlockStatusResponse>

    @DELETE("users/{userId}/block")
    suspend fun unblockUser(
        @Header("Authorization") token: String,
        @Path("userId") userId: Int
    ): Response<BlockStatusResponse>

    /**
     * Client config and WebRTC config are fetched without a token, so they are available before
     * login.
     */
    @GET("config/android")
    suspend fun getAndroidClientConfig(): Response<AndroidClientConfigResponse>

    @GET("config/webrtc")
    suspend fun getWebRtcConfig(): Response<WebRtcConfigResponse>

    /**
     * verifyPin and disablePin both send PinVerifyRequest. disablePin returns only a status.
     */
    @POST("security/pins/verify")
    suspend fun verifyPin(
        @Header("Authorization") token: String,
        @Body body: PinVerifyRequest,
    ): Response<PinVerifyResponse>

    @POST("security/pins/set")
    suspend fun setPin(
        @Header("Authorization") token: String,
        @Body body: PinSetRequest,
    ): Response<Void>

    @POST("security/pins/disable")
    suspend fun disablePin(
        @Header("Authorization") token: String,
        @Body body: PinVerifyRequest,
    ): Response<Void>

    @GET("security/pins")
    suspend fun getPinStatus(
        @Header("Authorization") token: String,
    ): Response<PinStatusResponse>

    @GET("premium/plans")
    suspend fun getPremiumPlans(
        @Header("Authorization") token: String,
    ): Response<PremiumPlansResponse>

    @GET("premium/subscription")
    suspend fun getSubscription(
        @Header("Authorization") token: String,
    ): Response<SubscriptionResponse>

    @GET("premium/badge-styles")
    suspend fun getPremiumBadgeStyles(
        @Header("Authorization") token: String,
    ): Response<PremiumBadgeStylesResponse>

    @POST("premium/subscribe")
    suspend fun subscribe(
        @Header("Authorization") token: String,
        @Body body: SubscribeRequest,
    ): Response<SubscriptionResponse>

    /**
     * Payment is two calls: initPayment starts it, and confirmPayment is then sent with a
     * PaymentConfirmRequest.
     */
    @POST("premium/payment/init")
    suspend fun initPayment(
        @Header("Authorization") token: String,
        @Body body: PaymentInitRequest,
    ): Response<PaymentInitResponse>

    @POST("premium/payment/confirm")
    suspend fun confirmPayment(
        @Header("Authorization") token: String,
        @Body body: PaymentConfirmRequest,
    ): Response<PaymentConfirmResponse>

    /**
     * Deletes the authenticated user's account. The server's reply comes back as a
     * SimpleMessageResponse.
     */
    @DELETE("auth/account")
    suspend fun deleteAccount(
        @Header("Authorization") token: String,
    ): Response<SimpleMessageResponse>

    @Multipart
    @POST("media/upload")
    suspend fun uploadEncryptedBlob(
        @Header("Authorization") token: String,
        @Part("receiverId") receiverId: okhttp3.RequestBody?,
        @Part("conversationId") conversationId: okhttp3.RequestBody?,
        @Part file: MultipartBody.Part,
    ): Response<MediaUploadResponse>

    @Streaming
    @GET("media/{fileId}")
    suspend fun downloadEncryptedBlob(
        @Header("Authorization") token: String,
        @Path("fileId") fileId: String,
    ): Response<okhttp3.ResponseBody>

    // ── Forward ────────────────────────────────────────────────────────────
    @POST("messages/forward")
    suspend fun forwardMessages(
        @Header("Authorization") token: String,
        @Body body: ForwardMessagesRequest,
    ): Response<MessagesResponse>

    /**
     * A null type is left out of the query string, which leaves filtering to the server's default.
     */
    @GET("conversations/{conversationId}/media")
    suspend fun getConversationMedia(
        @Header("Authorization") token: String,
        @Path("conversationId") conversationId: Int,
        @Query("type") type: String? = null,
    ): Response<ConversationMediaResponse>

    /**
     * The GET and PUT on crypto/keys/me read and replace the caller's own public key.
     * getUserPublicKey further down reads another user's key by id.
     */
    @GET("crypto/keys/me")
    suspend fun getMyPublicKey(
        @Header("Authorization") token: String,
    ): Response<UserPublicKeyResponse>

    @PUT("crypto/keys/me")
    suspend fun putMyPublicKey(
        @Header("Authorization") token: String,
        @Body body: PutPublicKeyRequest,
    ): Response<SimpleMessageResponse>

    @GET("users/{userId}")
    suspend fun getUserProfile(
        @Header("Authorization") token: String,
        @Path("userId") userId: Int,
    ): Response<ProfileResponse>

    /**
     * Both the DM and the secret-conversation calls return EnsureDmResponse, so callers read the
     * resulting conversation the same way for either kind.
     */
    @POST("conversations/dm")
    suspend fun ensureDmConversation(
        @Header("Authorization") token: String,
        @Body body: EnsureDmRequest,
    ): Response<EnsureDmResponse>

    @POST("conversations/secret")
    suspend fun ensureSecretConversation(
        @Header("Authorization") token: String,
        @Body body: EnsureSecretRequest,
    ): Response<EnsureDmResponse>

    @GET("crypto/keys/{userId}")
    suspend fun getUserPublicKey(
        @Header("Authorization") token: String,
        @Path("userId") userId: Int,
    ): Response<UserPublicKeyResponse>

    /**
     * The response is an untyped string map, so callers must look up the keys they need by name.
     */
    @Multipart
    @POST("groups/{conversationId}/avatar")
    suspend fun uploadGroupAvatar(
        @Header("Authorization") token: String,
        @Path("conversationId") conversationId: Int,
        @Part file: MultipartBody.Part,
    ): Response<Map<String, String>>

    /**
     * Also returns a raw string map, which the caller reads by key like the avatar upload.
     */
    @POST("groups/{conversationId}/invite/regenerate")
    suspend fun regenerateGroupInvite(
        @Header("Authorization") token: String,
        @Path("conversationId") conversationId: Int,
    ): Response<Map<String, String>>

    @POST("groups")
    suspend fun createGroup(
        @Header("Authorization") token: String,
        @Body body: CreateGroupRequest,
    ): Response<CreateGroupResponse>

    @POST("groups/join")
    suspend fun joinGroup(
        @Header("Authorization") token: String,
        @Body body: JoinGroupRequest,
    ): Response<JoinGroupResponse>

    /**
     * The PUT replaces the group key wraps for the conversation. getMissingGroupKeyWraps returns a
     * MissingGroupKeyWrapsResponse for the same conversation.
     */
    @PUT("crypto/groups/{conversationId}/keys/wraps")
    suspend fun uploadGroupKeyWraps(
        @Header("Authorization") token: String,
        @Path("conversationId") conversationId: Int,
        @Body body: GroupKeyWrapUploadRequest,
    ): Response<SimpleMessageResponse>

    @GET("crypto/groups/{conversationId}/keys/me")
    suspend fun getMyGroupKeyWrap(
        @Header("Authorization") token: String,
        @Path("conversationId") conversationId: Int,
    ): Response<MyGroupKeyWrapResponse>

    @GET("crypto/groups/{conversationId}/keys/missing")
    suspend fun getMissingGroupKeyWraps(
        @Header("Authorization") token: String,
        @Path("conversationId") conversationId: Int,
    ): Response<MissingGroupKeyWrapsResponse>

    /**
     * Several group mutations return GroupDetailsResponse, so the caller can refresh group state
     * from the reply without calling getGroupDetails again.
     */
    @POST("groups/{conversationId}/members")
    suspend fun addGroupMembers(
        @Header("Authorization") token: String,
        @Path("conversationId") conversationId: Int,
        @Body body: GroupAddMembersRequest,
    ): Response<GroupDetailsResponse>

    /**
     * Takes two path variables, and both must be filled to address one member of one group.
     */
    @DELETE("groups/{conversationId}/members/{memberId}")
    suspend fun removeGroupMember(
        @Header("Authorization") token: String,
        @Path("conversationId") conversationId: Int,
        @Path("memberId") memberId: Int,
    ): Response<Void>

    @PATCH("groups/{conversationId}")
    suspend fun renameGroup(
        @Header("Authorization") token: String,
        @Path("conversationId") conversationId: Int,
        @Body body: GroupRenameRequest,
    ): Response<GroupDetailsResponse>

    @POST("groups/{conversationId}/transfer-admin")
    suspend fun transferGroupAdmin(
        @Header("Authorization") token: String,
        @Path("conversationId") conversationId: Int,
        @Body body: GroupTransferAdminRequest,
    ): Response<GroupDetailsResponse>

    @DELETE("groups/{conversationId}")
    suspend fun deleteGroup(
        @Header("Authorization") token: String,
        @Path("conversationId") conversationId: Int,
    ): Response<Void>

    @PATCH("groups/{conversationId}/settings")
    suspend fun updateGroupSettings(
        @Header("Authorization") token: String,
        @Path("conversationId") conversationId: Int,
        @Body body: GroupSettingsRequest,
    ): Response<GroupDetailsResponse>

    @PATCH("groups/{conversationId}/slug")
    suspend fun updateGroupSlug(
        @Header("Authorization") token: String,
        @Path("conversationId") conversationId: Int,
        @Body body: GroupSlugRequest,
    ): Response<GroupDetailsResponse>

    @PATCH("users/me")
    suspend fun updateProfile(
        @Header("Authorization") token: String,
        @Body body: UpdateProfileRequest,
    ): Response<ProfileResponse>

    /**
     * Approves an admin QR session, parallel to approveWebQrSession but under the admin/api path.
     */
    @POST("admin/api/qr/approve")
    suspend fun approveAdminQrSession(
        @Header("Authorization") token: String,
        @Body body: AdminQrApproveRequest,
    ): Response<SimpleMessageResponse>
}
