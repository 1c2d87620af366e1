/*
 * Encrypts and decrypts chat text and binary payloads with AES-GCM. The *ForChat methods first
 * pick a path: a group with a positive conversation id, or a direct chat with a positive peer id,
 * goes to E2eeManager. Every other case uses the legacy key, and so does any case where
 * E2eeManager returns null or the input lacks the E2EE marker. The legacy key is derived from a
 * constant with SHA-256. Each legacy message is a fresh 12-byte IV followed by the ciphertext and
 * tag, Base64-encoded for text.
 */
package com.example.rlgram.network

import android.util.Base64
import com.example.rlgram.security.E2eeCrypto
import com.example.rlgram.security.E2eeManager
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptoManager {

    private const val SHARED_SECRET = "SHARED_SECRET_PLACEHOLDER"
    private const val AES_MODE = "AES/GCM/NoPadding"
    /**
     * GCMParameterSpec takes the tag length in bits, so each ciphertext grows by 16 bytes.
     */
    private const val TAG_SIZE = 128
    /**
     * Example: a 5-byte plaintext becomes 12 + 5 + 16 = 33 bytes before Base64.
     */
    private const val IV_SIZE = 12

    /**
     * The 32-byte SHA-256 digest gives an AES-256 key, and it is recomputed on every call.
     */
    private fun getSecretKey(): SecretKey {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(SHARED_SECRET.toByteArray())
        return SecretKeySpec(hash, "AES")
    }

    fun encrypt(text: String): String {
        val bytes = text.toByteArray(Charsets.UTF_8)
        return encryptToBase64(bytes)
    }

    fun decrypt(encryptedText: String): String {
        return String(decryptFromBase64(encryptedText), Charsets.UTF_8)
    }

    /**
     * Для группы с [conversationId] > 0 или личного чата с [peerUserId] > 0 пробуем E2EE.
     * Иначе (или если E2EE не удалось) — legacy: общий SHARED_SECRET.
     */
    suspend fun encryptForChat(
        authToken: String?,
        plain: String,
        peerUserId: Int?,
        conversationId: Int,
        isGroup: Boolean,
    ): String {
        if (isGroup) {
            // With no positive conversation id, no group key can be looked up, so the legacy key
            // is used.
            if (conversationId <= 0) return encrypt(plain)
            // A null result means E2EE failed, and the caller still gets a legacy-encrypted
            // string.
            return E2eeManager.encryptForGroup(authToken.orEmpty(), plain, conversationId) ?: encrypt(plain)
        }
        // Only the peer id is checked here, and conversationId is passed through unchanged.
        if (peerUserId == null || peerUserId <= 0) return encrypt(plain)
        return E2eeManager.encryptForDm(authToken.orEmpty(), plain, peerUserId, conversationId) ?: encrypt(plain)
    }

    suspend fun decryptForChat(
        authToken: String?,
        raw: String,
        peerUserId: Int?,
        conversationId: Int?,
        isGroup: Boolean,
    ): String {
        if (isGroup) {
            if (conversationId == null || conversationId <= 0) return decrypt(raw)
            // Input without the group E2EE marker is treated as a legacy message.
            if (!E2eeCrypto.isE2eeGroupPayload(raw)) return decrypt(raw)
            // The group key is loaded first because decryptForGroup takes no auth token.
            E2eeManager.ensureGroupKeyLoaded(authToken.orEmpty(), conversationId)
            return E2eeManager.decryptForGroup(raw, conversationId) ?: decrypt(raw)
        }
        // Direct-chat decryption needs both ids to be positive, which is stricter than the check
        // in encryptForChat.
        if (peerUserId == null || peerUserId <= 0 || conversationId == null || conversationId <= 0) {
            return decrypt(raw)
        }
        if (!E2eeCrypto.isE2eePayload(raw)) return decrypt(raw)
        // The peer key is preloaded because decryptForDm takes no auth token.
        E2eeManager.preloadPeerKey(authToken.orEmpty(), peerUserId)
        return E2eeManager.decryptForDm(raw, peerUserId, conversationId) ?: decrypt(raw)
    }

    suspend fun encryptBinaryForChat(
        authToken: String?,
        plainBytes: ByteArray,
        peerUserId: Int?,
        conversationId: Int,
        isGroup: Boolean,
    ): ByteArray {
        return if (isGroup) {
            // This uses the same routing as encryptForChat but returns raw bytes rather than
            // Base64.
            if (conversationId <= 0) encryptBinary(plainBytes)
            else E2eeManager.encryptBinaryForGroup(authToken.orEmpty(), plainBytes, conversationId)
                ?: encryptBinary(plainBytes)
        } else {
            if (peerUserId == null || peerUserId <= 0) encryptBinary(plainBytes)
            else E2eeManager.encryptBinaryForDm(authToken.orEmpty(), plainBytes, peerUserId, conversationId)
                ?: encryptBinary(plainBytes)
        }
    }

    suspend fun decryptBinaryForChat(
        authToken: String?,
        combined: ByteArray,
        peerUserId: Int?,
        conversationId: Int?,
        isGroup: Boolean,
    ): ByteArray {
        if (isGroup) {
            if (conversationId == null || conversationId <= 0) return decryptBinary(combined)
            // The marker is checked on the raw bytes before any key is fetched.
            if (!E2eeCrypto.isE2eeGroupBinary(combined)) return decryptBinary(combined)
            E2eeManager.ensureGroupKeyLoaded(authToken.orEmpty(), conversationId)
            return E2eeManager.decryptBinaryForGroup(combined, conversationId) ?: decryptBinary(combined)
        }
        if (peerUserId == null || peerUserId <= 0 || conversationId == null || conversationId <= 0) {
            return decryptBinary(combined)
        }
        if (!E2eeCrypto.isE2eeBinary(combined)) return decryptBinary(combined)
        E2eeManager.preloadPeerKey(authToken.orEmpty(), peerUserId)
        return E2eeManager.decryptBinaryForDm(combined, peerUserId, conversationId) ?: decryptBinary(combined)
    }

    fun encryptToBase64(plainBytes: ByteArray): String {
        val iv = ByteArray(IV_SIZE).apply {
            // A new random IV is made on every call, since GCM must not reuse an IV under the same
            // key.
            SecureRandom().nextBytes(this)
        }
        val cipher = Cipher.getInstance(AES_MODE)
        val spec = GCMParameterSpec(TAG_SIZE, iv)
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), spec)
        val encrypted = cipher.doFinal(plainBytes)
        // NO_WRAP keeps the Base64 text on one line with no line breaks.
        return Base64.encodeToString(iv + encrypted, Base64.NO_WRAP)
    }

    fun decryptFromBase64(encryptedText: String): ByteArray {
        // Input shorter than 12 bytes makes copyOfRange throw, and a wrong key or altered data
        // makes doFinal throw.
        val combined = Base64.decode(encryptedText, Base64.NO_WRAP)
        
        val iv = combined.copyOfRange(0, IV_SIZE)
        val ciphertext = combined.copyOfRange(IV_SIZE, combined.size)
        
        val cipher = Cipher.getInstance(AES_MODE)
        val spec = GCMParameterSpec(TAG_SIZE, iv)
        cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), spec)
        return cipher.doFinal(ciphertext)
    }

    fun encryptBinary(plainBytes: ByteArray): ByteArray {
        val iv = ByteArray(IV_SIZE).apply {
            SecureRandom().nextBytes(this)
        }
        val cipher = Cipher.getInstance(AES_MODE)
        val spec = GCMParameterSpec(TAG_SIZE, iv)
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), spec)
        val encrypted = cipher.doFinal(plainBytes)
        // The byte layout matches encryptToBase64, only without the Base64 encoding.
        return iv + encrypted
    }

    fun decryptBinary(combined: ByteArray): ByteArray {
        // The first 12 bytes must be the IV written by encryptBinary, and both failure cases throw
        // as in decryptFromBase64.
        val iv = combined.copyOfRange(0, IV_SIZE)
        val ciphertext = combined.copyOfRange(IV_SIZE, combined.size)
        
        val cipher = Cipher.getInstance(AES_MODE)
        val spec = GCMParameterSpec(TAG_SIZE, iv)
        cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), spec)
        return cipher.doFinal(ciphertext)
    }
}
