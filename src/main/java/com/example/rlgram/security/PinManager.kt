/*
 * Holds lock-screen state. A DataStore keeps SHA-256 hex hashes for the "app", "decoy" and
 * "delete" PINs, an enabled flag, the lock-on-background switch and the auto-lock timeout. The
 * unlocked flag and the last activity time live only in memory, so they reset with the process.
 * Remote calls through RetrofitClient set and verify PINs and sync the enabled flag.
 * setUnlocked(true) stamps activity, touchActivity refreshes it, and shouldLockAfterInactivity
 * compares the elapsed time with the stored timeout. setLocalHash, clearPins, lockSession and
 * prepareForColdStart each return the session to locked.
 */
package com.example.rlgram.security

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.rlgram.network.PinSetRequest
import com.example.rlgram.network.PinVerifyRequest
import com.example.rlgram.network.RetrofitClient
import java.security.MessageDigest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one DataStore per process for the "pin_lock" file. Every read and edit below
 * goes through it.
 */
private val Context.pinStore: DataStore<Preferences> by preferencesDataStore(name = "pin_lock")

/**
 * Локальное хранение PIN-хешей и сессии разблокировки.
 */
object PinManager {
    private val KEY_ENABLED = booleanPreferencesKey("pin_enabled")
    private val KEY_APP_HASH = stringPreferencesKey("app_pin_hash")
    private val KEY_DECOY_HASH = stringPreferencesKey("decoy_pin_hash")
    private val KEY_DELETE_HASH = stringPreferencesKey("delete_pin_hash")
    private val KEY_LOCK_ON_BACKGROUND = booleanPreferencesKey("lock_on_background")
    private val KEY_AUTO_LOCK_TIMEOUT_MS = longPreferencesKey("auto_lock_timeout_ms")

    /** Авто-блокировка при неактивности (0 = только при уходе в фон). */
    const val TIMEOUT_IMMEDIATE_MS = 0L
    // -1 marks "never" and 0 marks "immediately". The list pairs each timeout in milliseconds with
    // its display label.
    const val TIMEOUT_NEVER_MS = -1L

    val autoLockTimeoutOptions = listOf(
        TIMEOUT_IMMEDIATE_MS to "Сразу",
        60_000L to "1 мин",
        5 * 60_000L to "5 мин",
        15 * 60_000L to "15 мин",
        30 * 60_000L to "30 мин",
        TIMEOUT_NEVER_MS to "Никогда"
    )

    // В памяти — только текущая сессия; после закрытия приложения PIN будет запрошен
    @Volatile
    private var sessionUnlockedInMemory = false

    /** Последнее взаимодействие с приложением (только в памяти). */
    @Volatile
    private var lastActivityMs = 0L

    // pin.toByteArray uses UTF-8. Each byte formats as two lowercase hex digits, so every hash is
    // 64 characters, and the same PIN always gives the same string.
    fun hashPin(pin: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(pin.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    suspend fun hasLocalAppPin(context: Context): Boolean =
        context.pinStore.data.map { it[KEY_APP_HASH]?.isNotBlank() == true }.first()

    /**
     * Подтягивает с сервера признак PIN и включает экран блокировки локально, если PIN уже задан.
     */
    suspend fun syncFromServer(context: Context, authToken: String) {
        // On a non-success response or an empty body, the local flag stays unchanged. Network
        // errors propagate as exceptions from the suspending call.
        val r = RetrofitClient.api.getPinStatus(authToken)
        if (!r.isSuccessful) return
        val status = r.body() ?: return
        context.pinStore.edit { prefs ->
            prefs[KEY_ENABLED] = status.pinEnabled || status.hasAppPin
        }
    }

    suspend fun isEnabled(context: Context): Boolean =
        context.pinStore.data.map {
            // The lock counts as enabled if the flag is set or a non-blank app hash is stored.
            it[KEY_ENABLED] == true || it[KEY_APP_HASH]?.isNotBlank() == true
        }.first()

    /** Сессия PIN только в оперативной памяти — после убийства процесса всегда экран блокировки. */
    suspend fun isUnlocked(context: Context): Boolean = sessionUnlockedInMemory

    suspend fun setUnlocked(context: Context, unlocked: Boolean) {
        sessionUnlockedInMemory = unlocked
        if (unlocked) {
            // Unlocking counts as activity, so the inactivity timer starts from the moment of
            // unlock.
            touchActivity()
        }
    }

    fun touchActivity() {
        lastActivityMs = System.currentTimeMillis()
    }

    fun msSinceLastActivity(): Long =
        if (lastActivityMs <= 0L) Long.MAX_VALUE else System.currentTimeMillis() - lastActivityMs

    /** Блокировать при уходе в фон (по умолчанию включено). */
    suspend fun lockOnBackground(context: Context): Boolean =
        context.pinStore.data.map { it[KEY_LOCK_ON_BACKGROUND] != false }.first()

    // Stores the switch that lockOnBackground reads. Because lockOnBackground treats a missing key
    // as enabled, only an explicit false turns it off.
    suspend fun setLockOnBackground(context: Context, enabled: Boolean) {
        context.pinStore.edit { it[KEY_LOCK_ON_BACKGROUND] = enabled }
    }

    suspend fun autoLockTimeoutMs(context: Context): Long =
        context.pinStore.data.map { it[KEY_AUTO_LOCK_TIMEOUT_MS] ?: TIMEOUT_IMMEDIATE_MS }.first()

    suspend fun setAutoLockTimeoutMs(context: Context, timeoutMs: Long) {
        context.pinStore.edit { it[KEY_AUTO_LOCK_TIMEOUT_MS] = timeoutMs }
    }

    /** Нужно ли заблокировать при проверке по таймеру бездействия. */
    suspend fun shouldLockAfterInactivity(context: Context): Boolean {
        // A session that is already locked never needs a timer lock.
        if (!sessionUnlockedInMemory) return false
        val timeoutMs = autoLockTimeoutMs(context)
        if (timeoutMs == TIMEOUT_NEVER_MS) return false
        // A timeout of 0 is left to the background lock. Example: timeout 60000 with the last
        // activity 61 s ago gives 61000 >= 60000, so the result is true.
        if (timeoutMs <= 0L) return false
        return msSinceLastActivity() >= timeoutMs
    }

    // A type other than the three known ones stores no hash but still sets the enabled flag.
    suspend fun setLocalHash(context: Context, type: String, pin: String) {
        val hash = hashPin(pin)
        context.pinStore.edit { prefs ->
            when (type) {
                "app" -> prefs[KEY_APP_HASH] = hash
                "decoy" -> prefs[KEY_DECOY_HASH] = hash
                "delete" -> prefs[KEY_DELETE_HASH] = hash
            }
            prefs[KEY_ENABLED] = true
        }
        // После сохранения PIN сессия снова считается заблокированной.
        sessionUnlockedInMemory = false
    }

    suspend fun verifyLocal(context: Context, type: String, pin: String): Boolean {
        val hash = hashPin(pin)
        val stored = context.pinStore.data.map {
            when (type) {
                "app" -> it[KEY_APP_HASH]
                "decoy" -> it[KEY_DECOY_HASH]
                "delete" -> it[KEY_DELETE_HASH]
                else -> null
            }
        }.first()
        // A missing hash or an unknown type gives null, which never equals a hash, so the result
        // is false.
        return stored == hash
    }

    suspend fun setPinRemote(authToken: String, type: String, pin: String): Boolean {
        // Only the HTTP success status is returned; the response body is ignored.
        val r = RetrofitClient.api.setPin(authToken, PinSetRequest(type, pin))
        return r.isSuccessful
    }

    suspend fun verifyRemote(authToken: String, type: String, pin: String): String? {
        val r = RetrofitClient.api.verifyPin(authToken, PinVerifyRequest(type, pin))
        // Returns the mode string from the server. A failed request or an empty body gives null.
        if (r.isSuccessful) return r.body()?.mode
        return null
    }

    /** Удаляет все PIN и выключает блокировку на устройстве (настройки блокировки остаются). */
    suspend fun clearPins(context: Context) {
        // Only the three hashes and the enabled flag change. The lock-on-background and timeout
        // settings are kept.
        context.pinStore.edit { prefs ->
            listOf(KEY_APP_HASH, KEY_DECOY_HASH, KEY_DELETE_HASH).forEach { prefs.remove(it) }
            prefs[KEY_ENABLED] = false
        }
        sessionUnlockedInMemory = false
    }

    /** Блокировка сессии по инициативе пользователя (без смены сохранённых PIN). */
    suspend fun lockSession(context: Context) {
        sessionUnlockedInMemory = false
    }

    /** Холодный старт процесса: сессия PIN не переносится на диск. */
    suspend fun prepareForColdStart(context: Context) {
        sessionUnlockedInMemory = false
        // Resetting to 0 makes msSinceLastActivity return Long.MAX_VALUE until the next touch.
        lastActivityMs = 0L
    }
}
