/*
 * Encrypts and decrypts chat text and binary data with AES-GCM, using either a per-conversation
 * key or a raw group key. The per-conversation key comes from deriveConversationKey: ECDH between
 * the local EC private key from E2eeKeyStore and a peer's public key, SHA-256 over the shared
 * secret, then HKDF-SHA256 salted with the conversation id. encryptBytes and decryptBytes share
 * one layout: a random 12-byte IV followed by ciphertext and tag. Text results get a string prefix
 * and Base64, while binary results get an ASCII marker and no Base64. Group keys reach members
 * wrapped with the pairwise key, which both sides derive alike from swapped key pairs.
 */
package com.example.rlgram.security

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Клиентский E2EE (AES-GCM, ключ диалога через ECDH + HKDF).
 * Формат сообщения: префикс [PREFIX] + Base64(iv + ciphertext).
 */
object E2eeCrypto {
  /**
   * The two text prefixes first differ at their fifth character, so neither isE2eePayload nor
   * isE2eeGroupPayload accepts the other kind of payload.
   */
  const val PREFIX = "E2EE1:"
  const val GROUP_PREFIX = "E2EEG1:"

  private const val AES_MODE = "AES/GCM/NoPadding"
  /**
   * IV_SIZE is in bytes and is the standard GCM nonce length. TAG_SIZE is in bits, so doFinal
   * appends a 16-byte tag to every ciphertext.
   */
  private const val IV_SIZE = 12
  private const val TAG_SIZE = 128
  private const val HKDF_INFO = "rlgram-e2ee-v1"

  fun isE2eePayload(raw: String): Boolean = raw.startsWith(PREFIX)

  fun isE2eeGroupPayload(raw: String): Boolean = raw.startsWith(GROUP_PREFIX)

  /**
   * The binary markers are the text prefixes without the colon. They are written as raw bytes in
   * front of the encrypted data.
   */
  private const val BINARY_PREFIX = "E2EE1"
  private const val GROUP_BINARY_PREFIX = "E2EEG1"

  /**
   * The size must be strictly greater than the marker, so a bare marker with nothing after it is
   * rejected. Only the first five bytes are decoded as UTF-8 and compared.
   */
  fun isE2eeBinary(data: ByteArray): Boolean =
    data.size > BINARY_PREFIX.length &&
      String(data, 0, BINARY_PREFIX.length, Charsets.UTF_8) == BINARY_PREFIX

  fun isE2eeGroupBinary(data: ByteArray): Boolean =
    data.size > GROUP_BINARY_PREFIX.length &&
      String(data, 0, GROUP_BINARY_PREFIX.length, Charsets.UTF_8) == GROUP_BINARY_PREFIX

  /**
   * Both parties reach the same key because ECDH is symmetric. Salting with the conversation id
   * gives the same two users a different key in each conversation.
   */
  fun deriveConversationKey(
    privateKey: PrivateKey,
    peerPublicKey: PublicKey,
    conversationId: Int,
  ): SecretKey {
    val agreement = KeyAgreement.getInstance("ECDH")
    agreement.init(privateKey)
    // A single phase marked as last is enough for a two-party agreement, so generateSecret can be
    // called right after it.
    agreement.doPhase(peerPublicKey, true)
    val secret = agreement.generateSecret()
    val sharedHash = MessageDigest.getInstance("SHA-256").digest(secret)
    val salt = "conv:$conversationId".toByteArray(Charsets.UTF_8)
    val info = HKDF_INFO.toByteArray(Charsets.UTF_8)
    // A length of 32 bytes yields an AES-256 key.
    val keyBytes = hkdfSha256(sharedHash, salt, info, 32)
    return SecretKeySpec(keyBytes, "AES")
  }

  /**
   * Example: a 5-byte plaintext becomes 12 IV bytes + 5 ciphertext bytes + 16 tag bytes = 33
   * bytes, which Base64-encode to 44 characters after "E2EE1:".
   */
  fun encryptText(
    context: Context,
    plain: String,
    peerPublicKeyB64: String,
    conversationId: Int,
  ): String {
    val peerPublic = E2eeKeyStore.decodePublic(peerPublicKeyB64)
    val key = deriveConversationKey(E2eeKeyStore.privateKey(context), peerPublic, conversationId)
    val combined = encryptBytes(plain.toByteArray(Charsets.UTF_8), key)
    return PREFIX + Base64.encodeToString(combined, Base64.NO_WRAP)
  }

  fun decryptText(
    context: Context,
    raw: String,
    peerPublicKeyB64: String,
    conversationId: Int,
  ): String {
    // A string without the prefix throws IllegalArgumentException before any key work is done.
    require(isE2eePayload(raw)) { "Not E2EE payload" }
    val combined =
      Base64.decode(raw.removePrefix(PREFIX), Base64.NO_WRAP)
    val peerPublic = E2eeKeyStore.decodePublic(peerPublicKeyB64)
    val key = deriveConversationKey(E2eeKeyStore.privateKey(context), peerPublic, conversationId)
    // If the key, conversation id or data do not match, GCM tag verification in doFinal throws
    // instead of returning altered text.
    return String(decryptBytes(combined, key), Charsets.UTF_8)
  }

  fun encryptBinary(
    context: Context,
    plainBytes: ByteArray,
    peerPublicKeyB64: String,
    conversationId: Int,
  ): ByteArray {
    val peerPublic = E2eeKeyStore.decodePublic(peerPublicKeyB64)
    val key = deriveConversationKey(E2eeKeyStore.privateKey(context), peerPublic, conversationId)
    val encrypted = encryptBytes(plainBytes, key)
    return BINARY_PREFIX.toByteArray(Charsets.UTF_8) + encrypted
  }

  fun decryptBinary(
    context: Context,
    combined: ByteArray,
    peerPublicKeyB64: String,
    conversationId: Int,
  ): ByteArray {
    require(isE2eeBinary(combined)) { "Not E2EE binary" }
    // The first five marker bytes are dropped; the rest is the IV + ciphertext layout.
    val payload = combined.copyOfRange(BINARY_PREFIX.length, combined.size)
    val peerPublic = E2eeKeyStore.decodePublic(peerPublicKeyB64)
    val key = deriveConversationKey(E2eeKeyStore.privateKey(context), peerPublic, conversationId)
    return decryptBytes(payload, key)
  }

  /**
   * The output carries no prefix. The recipient unwraps it with this device's public key and the
   * same conversationId, through unwrapGroupKeyFromPeer.
   */
  fun wrapGroupKeyForPeer(
    context: Context,
    groupKey: ByteArray,
    recipientPublicKeyB64: String,
    conversationId: Int,
  ): String {
    val recipientPublic = E2eeKeyStore.decodePublic(recipientPublicKeyB64)
    val key = deriveConversationKey(E2eeKeyStore.privateKey(context), recipientPublic, conversationId)
    val combined = encryptBytes(groupKey, key)
    return Base64.encodeToString(combined, Base64.NO_WRAP)
  }

  fun unwrapGroupKeyFromPeer(
    context: Context,
    wrappedB64: String,
    wrapperPublicKeyB64: String,
    conversationId: Int,
  ): ByteArray {
    val wrapperPublic = E2eeKeyStore.decodePublic(wrapperPublicKeyB64)
    val key = deriveConversationKey(E2eeKeyStore.privateKey(context), wrapperPublic, conversationId)
    val combined = Base64.decode(wrappedB64, Base64.NO_WRAP)
    return decryptBytes(combined, key)
  }

  fun encryptTextWithGroupKey(
    plain: String,
    groupKey: ByteArray,
  ): String {
    // AES accepts keys of 16, 24 or 32 bytes. A group key of any other length makes cipher init
    // throw.
    val secretKey = SecretKeySpec(groupKey, "AES")
    val combined = encryptBytes(plain.toByteArray(Charsets.UTF_8), secretKey)
    return GROUP_PREFIX + Base64.encodeToString(combined, Base64.NO_WRAP)
  }

  fun decryptTextWithGroupKey(raw: String, groupKey: ByteArray): String {
    require(isE2eeGroupPayload(raw)) { "Not group E2EE payload" }
    val secretKey = SecretKeySpec(groupKey, "AES")
    val combined = Base64.decode(raw.removePrefix(GROUP_PREFIX), Base64.NO_WRAP)
    return String(decryptBytes(combined, secretKey), Charsets.UTF_8)
  }

  fun encryptBinaryWithGroupKey(plainBytes: ByteArray, groupKey: ByteArray): ByteArray {
    val secretKey = SecretKeySpec(groupKey, "AES")
    val encrypted = encryptBytes(plainBytes, secretKey)
    return GROUP_BINARY_PREFIX.toByteArray(Charsets.UTF_8) + encrypted
  }

  fun decryptBinaryWithGroupKey(combined: ByteArray, groupKey: ByteArray): ByteArray {
    require(isE2eeGroupBinary(combined)) { "Not group E2EE binary" }
    val payload = combined.copyOfRange(GROUP_BINARY_PREFIX.length, combined.size)
    val secretKey = SecretKeySpec(groupKey, "AES")
    return decryptBytes(payload, secretKey)
  }

  private fun encryptBytes(plainBytes: ByteArray, key: SecretKey): ByteArray {
    // A fresh random IV on every call means the same plaintext encrypts differently each time. The
    // IV travels in front of the ciphertext.
    val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
    val cipher = Cipher.getInstance(AES_MODE)
    cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_SIZE, iv))
    val ciphertext = cipher.doFinal(plainBytes)
    return iv + ciphertext
  }

  private fun decryptBytes(combined: ByteArray, key: SecretKey): ByteArray {
    // Input shorter than 12 bytes makes copyOfRange throw before decryption is attempted.
    val iv = combined.copyOfRange(0, IV_SIZE)
    val ciphertext = combined.copyOfRange(IV_SIZE, combined.size)
    val cipher = Cipher.getInstance(AES_MODE)
    cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_SIZE, iv))
    return cipher.doFinal(ciphertext)
  }

  /**
   * Implements HKDF per RFC 5869: an extract step keyed by the salt, then an expand loop keyed by
   * the resulting PRK.
   */
  private fun hkdfSha256(
    ikm: ByteArray,
    salt: ByteArray,
    info: ByteArray,
    length: Int,
  ): ByteArray {
    val hmac = Mac.getInstance("HmacSHA256")
    hmac.init(SecretKeySpec(if (salt.isEmpty()) ByteArray(32) else salt, "HmacSHA256"))
    val prk = hmac.doFinal(ikm)
    val okm = ByteArray(length)
    var t = ByteArray(0)
    var offset = 0
    var i = 1
    // Each block is T(i) = HMAC(prk, T(i-1) || info || i). For length 32, one 32-byte block is
    // enough. For length 40, the loop runs twice, copying 32 bytes and then 8.
    while (offset < length) {
      hmac.init(SecretKeySpec(prk, "HmacSHA256"))
      hmac.update(t)
      hmac.update(info)
      hmac.update(i.toByte())
      t = hmac.doFinal()
      // Only the last block is cut to fit, so okm is filled exactly to length.
      val copy = minOf(t.size, length - offset)
      System.arraycopy(t, 0, okm, offset, copy)
      offset += copy
      i++
    }
    return okm
  }
}
