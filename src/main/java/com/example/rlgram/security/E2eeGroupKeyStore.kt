/*
 * Stores 32-byte group keys per conversation id, in a process-wide ConcurrentHashMap and in
 * private SharedPreferences as Base64 under "g" plus the id. get reads memory first, then falls
 * back to prefs and fills the cache. put and evict update both layers, cache first.
 */
package com.example.rlgram.security

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/** Sender-keys: ключ группы AES-256, веером E2E каждому участнику. */
object E2eeGroupKeyStore {
  private const val PREFS = "rlgram_e2ee_group"

  private val memoryCache = ConcurrentHashMap<Int, ByteArray>()

  /**
   * A group key is 32 random bytes, so the group functions in E2eeCrypto use AES-256.
   */
  fun generateGroupKey(): ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }

  fun get(context: Context, conversationId: Int): ByteArray? {
    memoryCache[conversationId]?.let { return it }
    val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val b64 = prefs.getString("g$conversationId", null) ?: return null
    // A stored value that fails to Base64-decode returns null and is not cached, so has reports
    // false for it.
    return runCatching {
      Base64.decode(b64, Base64.NO_WRAP).also { memoryCache[conversationId] = it }
    }.getOrNull()
  }

  fun put(context: Context, conversationId: Int, key: ByteArray) {
    // The cache is written before the asynchronous apply, so a get in this process sees the key at
    // once.
    memoryCache[conversationId] = key
    context.applicationContext
      .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString("g$conversationId", Base64.encodeToString(key, Base64.NO_WRAP))
      .apply()
  }

  fun has(context: Context, conversationId: Int): Boolean = get(context, conversationId) != null

  fun evict(context: Context, conversationId: Int) {
    memoryCache.remove(conversationId)
    context.applicationContext
      .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .remove("g$conversationId")
      .apply()
  }
}
