/*
 * Coordinates end-to-end encryption for direct and group chats on top of E2eeKeyStore, E2eeCrypto
 * and E2eeGroupKeyStore. init must run before any other call, because every path reaches the
 * context through ctx, which throws otherwise. Direct messages are sealed against the peer's
 * public key, which is fetched from the server and memoised in peerKeyCache. Groups use a
 * per-conversation key held in local storage and handed to members as wraps made with each
 * member's public key. Encryption paths suspend and may touch the network, while decryption paths
 * read only the cache and local store and turn any failure into null.
 */
package com.example.rlgram.security

import android.content.Context
import com.example.rlgram.network.GroupKeyWrapDto
import com.example.rlgram.network.GroupKeyWrapUploadRequest
import com.example.rlgram.network.PutPublicKeyRequest
import com.example.rlgram.network.RetrofitClient
import java.util.concurrent.ConcurrentHashMap

object E2eeManager {

    /**
     * Volatile so that a context set by init on one thread is seen by callers on other threads.
     */
    @Volatile
    private var appContext: Context? = null

    /**
     * Maps a user id to that user's exported public key string. Nothing in this object removes
     * entries, so a cached key is reused for the life of the process.
     */
    private val peerKeyCache = ConcurrentHashMap<Int, String>()

    fun init(context: Context) {
        // Keeps the application context rather than the one passed in, so this singleton never
        // holds on to a shorter-lived context.
        appContext = context.applicationContext
    }

    private fun ctx(): Context {
        return appContext
            ?: throw IllegalStateException("E2eeManager.init() not called")
    }

    suspend fun ensureKeysUploaded(authToken: String) {
        val context = ctx()
        // Creates the local key pair if absent, so the export on the next line always has a key to
        // read.
        E2eeKeyStore.getOrCreateKeyPair(context)
        val pub = E2eeKeyStore.exportPublicKeyBase64(context)
        // Network and server errors are swallowed, so callers carry on even when the upload did
        // not happen.
        try {
            RetrofitClient.api.putMyPublicKey(
                authToken,
                PutPublicKeyRequest(publicKey = pub, algorithm = "p256-ecdh"),
            )
        } catch (e: Exception) {
            // Upload failures are ignored; the key stays stored locally.
        }
    }

    suspend fun fetchPeerPublicKey(authToken: String, peerUserId: Int): String? {
        // Ids of zero or below count as no peer and never cause a request.
        if (peerUserId <= 0) return null
        peerKeyCache[peerUserId]?.let { return it }
        return try {
            val response = RetrofitClient.api.getUserPublicKey(authToken, peerUserId)
            // Failed responses and missing fields return null without caching, so a later call
            // tries the server again.
            if (!response.isSuccessful) return null
            val key = response.body()?.key?.publicKey ?: return null
            peerKeyCache[peerUserId] = key
            key
        } catch (e: Exception) {
            null
        }
    }

    fun cachedPeerKey(peerUserId: Int): String? = peerKeyCache[peerUserId]

    suspend fun encryptForDm(
        authToken: String,
        plain: String,
        peerUserId: Int,
        conversationId: Int,
    ): String? {
        val peerKey = fetchPeerPublicKey(authToken, peerUserId) ?: return null
        return E2eeCrypto.encryptText(ctx(), plain, peerKey, conversationId)
    }

    suspend fun encryptBinaryForDm(
        authToken: String,
        plainBytes: ByteArray,
        peerUserId: Int,
        conversationId: Int,
    ): ByteArray? {
        val peerKey = fetchPeerPublicKey(authToken, peerUserId) ?: return null
        return E2eeCrypto.encryptBinary(ctx(), plainBytes, peerKey, conversationId)
    }

    /**
     * @param peerUserId 1:1 では相手のuser id。自分がsenderのときも相手idで復号。
     * @param conversationId サーバーの conversation id。
     */
    fun decryptForDm(
        raw: String,
        peerUserId: Int,
        conversationId: Int,
    ): String? {
        if (!E2eeCrypto.isE2eePayload(raw)) return null
        // Reads only the cache and never fetches. A valid payload still yields null unless
        // fetchPeerPublicKey, preloadPeerKey or an encrypt call has already stored this peer's
        // key.
        val peerKey = cachedPeerKey(peerUserId) ?: return null
        return runCatching {
            E2eeCrypto.decryptText(ctx(), raw, peerKey, conversationId)
        }.getOrNull()
    }

    fun decryptBinaryForDm(
        combined: ByteArray,
        peerUserId: Int,
        conversationId: Int,
    ): ByteArray? {
        if (!E2eeCrypto.isE2eeBinary(combined)) return null
        val peerKey = cachedPeerKey(peerUserId) ?: return null
        return runCatching {
            E2eeCrypto.decryptBinary(ctx(), combined, peerKey, conversationId)
        }.getOrNull()
    }

    /**
     * Warms the cache so that the synchronous decrypt methods can find the peer key later.
     */
    suspend fun preloadPeerKey(authToken: String, peerUserId: Int) {
        fetchPeerPublicKey(authToken, peerUserId)
    }

    fun hasGroupKey(conversationId: Int): Boolean = E2eeGroupKeyStore.has(ctx(), conversationId)

    suspend fun setupNewGroupE2ee(
        authToken: String,
        conversationId: Int,
        memberUserIds: List<Int>,
        myUserId: Int,
    ) {
        val context = ctx()
        // Publishes our own public key first, because members unwrapping the key in
        // ensureGroupKeyLoaded fetch the public key of wrappedByUserId, which is myUserId here.
        ensureKeysUploaded(authToken)
        val groupKey = E2eeGroupKeyStore.generateGroupKey()
        E2eeGroupKeyStore.put(context, conversationId, groupKey)
        // For example, members [5, 7, 5, 0] with myUserId 7 give targets [5, 7], so the creator
        // also receives a wrap.
        val targets = (memberUserIds + myUserId).distinct().filter { it > 0 }
        uploadGroupWraps(authToken, conversationId, myUserId, groupKey, targets)
    }

    suspend fun ensureGroupKeyLoaded(authToken: String, conversationId: Int): Boolean {
        // A key already in local storage wins, and no server call is made.
        if (hasGroupKey(conversationId)) return true
        return try {
            val wrapResp = RetrofitClient.api.getMyGroupKeyWrap(authToken, conversationId)
            if (!wrapResp.isSuccessful) return false
            val wrap = wrapResp.body()?.wrap ?: return false
            // Unwrapping needs the public key of whoever made the wrap, not our own.
            val wrapperPub = fetchPeerPublicKey(authToken, wrap.wrappedByUserId) ?: return false
            val groupKey = E2eeCrypto.unwrapGroupKeyFromPeer(
                ctx(),
                wrap.wrappedKey,
                wrapperPub,
                conversationId,
            )
            E2eeGroupKeyStore.put(ctx(), conversationId, groupKey)
            true
        } catch (e: Exception) {
            false
        }
    }

    suspend fun syncMissingGroupWraps(authToken: String, conversationId: Int, myUserId: Int) {
        val context = ctx()
        // Only a holder of the group key can make wraps, so without one this returns quietly.
        // Unlike ensureGroupKeyLoaded, exceptions from these requests reach the caller.
        val groupKey = E2eeGroupKeyStore.get(context, conversationId) ?: return
        val resp = RetrofitClient.api.getMissingGroupKeyWraps(authToken, conversationId)
        if (!resp.isSuccessful) return
        val missing = resp.body()?.userIds.orEmpty().filter { it > 0 }
        if (missing.isEmpty()) return
        uploadGroupWraps(authToken, conversationId, myUserId, groupKey, missing)
    }

    private suspend fun uploadGroupWraps(
        authToken: String,
        conversationId: Int,
        myUserId: Int,
        groupKey: ByteArray,
        targetUserIds: List<Int>,
    ) {
        val context = ctx()
        val wraps = mutableListOf<GroupKeyWrapDto>()
        for (uid in targetUserIds) {
            // Users with no obtainable public key are skipped, and no wrap is sent for them.
            val pub = fetchPeerPublicKey(authToken, uid) ?: continue
            val wrapped = E2eeCrypto.wrapGroupKeyForPeer(
                context,
                groupKey,
                pub,
                conversationId,
            )
            wraps.add(GroupKeyWrapDto(userId = uid, wrappedKey = wrapped))
        }
        // No upload request is made when no target could be wrapped for.
        if (wraps.isEmpty()) return
        RetrofitClient.api.uploadGroupKeyWraps(
            authToken,
            conversationId,
            GroupKeyWrapUploadRequest(wrappedByUserId = myUserId, wraps = wraps),
        )
    }

    suspend fun encryptForGroup(authToken: String, plain: String, conversationId: Int): String? {
        // May download and unwrap the key from the server before the local read below.
        if (!ensureGroupKeyLoaded(authToken, conversationId)) return null
        val groupKey = E2eeGroupKeyStore.get(ctx(), conversationId) ?: return null
        return E2eeCrypto.encryptTextWithGroupKey(plain, groupKey)
    }

    suspend fun encryptBinaryForGroup(
        authToken: String,
        plainBytes: ByteArray,
        conversationId: Int,
    ): ByteArray? {
        if (!ensureGroupKeyLoaded(authToken, conversationId)) return null
        val groupKey = E2eeGroupKeyStore.get(ctx(), conversationId) ?: return null
        return E2eeCrypto.encryptBinaryWithGroupKey(plainBytes, groupKey)
    }

    fun decryptForGroup(raw: String, conversationId: Int): String? {
        if (!E2eeCrypto.isE2eeGroupPayload(raw)) return null
        // Uses only the local store, so ensureGroupKeyLoaded must have succeeded earlier or this
        // returns null.
        val groupKey = E2eeGroupKeyStore.get(ctx(), conversationId) ?: return null
        return runCatching {
            E2eeCrypto.decryptTextWithGroupKey(raw, groupKey)
        }.getOrNull()
    }

    fun decryptBinaryForGroup(combined: ByteArray, conversationId: Int): ByteArray? {
        if (!E2eeCrypto.isE2eeGroupBinary(combined)) return null
        val groupKey = E2eeGroupKeyStore.get(ctx(), conversationId) ?: return null
        // Any decryption exception, for example from a payload that does not match the key,
        // becomes null instead of propagating.
        return runCatching {
            E2eeCrypto.decryptBinaryWithGroupKey(combined, groupKey)
        }.getOrNull()
    }
}
