/*
 * Keeps this device's single EC P-256 key pair. It is created lazily, stored as Base64 in private
 * SharedPreferences (private key as PKCS#8, public key as X.509 SPKI) and cached in a volatile
 * field. E2eeCrypto fetches the private key through privateKey for every derivation. Peer keys
 * arrive as Base64 SPKI strings and go through decodePublic. exportPublicKeyBase64 produces the
 * same format for this device's own key.
 */
package com.example.rlgram.security

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/**
 * Локальная пара ключей ECDH (P-256) для клиентского E2EE.
 * Приватный ключ хранится в SharedPreferences (PKCS8, Base64).
 */
object E2eeKeyStore {
  private const val PREFS = "rlgram_e2ee"
  private const val KEY_PRIVATE = "private_pkcs8"
  private const val KEY_PUBLIC = "public_spki"

  @Volatile
  private var cachedPair: KeyPair? = null

  // Synchronized so that callers racing on first launch share one pair instead of each storing
  // its own.
  @Synchronized
  fun getOrCreateKeyPair(context: Context): KeyPair {
    // Fast path: after the first load or generation, no preferences are read again in this
    // process.
    cachedPair?.let { return it }
    val app = context.applicationContext
    val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val privB64 = prefs.getString(KEY_PRIVATE, null)
    val pubB64 = prefs.getString(KEY_PUBLIC, null)
    // Both entries must be non-blank to reuse the stored pair. If either is missing, a new pair is
    // generated and overwrites both, so conversation keys derived from the old pair no longer
    // match.
    if (!privB64.isNullOrBlank() && !pubB64.isNullOrBlank()) {
      val pair = KeyPair(decodePublic(pubB64), decodePrivate(privB64))
      cachedPair = pair
      return pair
    }
    val gen = KeyPairGenerator.getInstance("EC")
    gen.initialize(ECGenParameterSpec("secp256r1"))
    val pair = gen.generateKeyPair()
    // apply writes asynchronously. cachedPair is set right after, so this process keeps using the
    // new pair.
    prefs.edit()
      .putString(KEY_PRIVATE, Base64.encodeToString(pair.private.encoded, Base64.NO_WRAP))
      .putString(KEY_PUBLIC, Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP))
      .apply()
    cachedPair = pair
    return pair
  }

  fun exportPublicKeyBase64(context: Context): String =
    Base64.encodeToString(getOrCreateKeyPair(context).public.encoded, Base64.NO_WRAP)

  fun privateKey(context: Context): PrivateKey = getOrCreateKeyPair(context).private

  fun decodePublic(b64: String): PublicKey {
    // Malformed Base64 makes decode throw IllegalArgumentException. Bytes that are not an EC SPKI
    // key make generatePublic throw InvalidKeySpecException.
    val spec = X509EncodedKeySpec(Base64.decode(b64, Base64.NO_WRAP))
    return KeyFactory.getInstance("EC").generatePublic(spec)
  }

  private fun decodePrivate(b64: String): PrivateKey {
    val spec = PKCS8EncodedKeySpec(Base64.decode(b64, Base64.NO_WRAP))
    return KeyFactory.getInstance("EC").generatePrivate(spec)
  }
}
