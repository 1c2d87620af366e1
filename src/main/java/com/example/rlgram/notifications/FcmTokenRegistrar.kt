/*
 * Looks up Firebase Messaging by reflection and, if it is on the classpath, asks it for the device
 * push token through a dynamic proxy that acts as the success listener. When the token arrives, it
 * is sent to the backend with the caller's auth token on an IO coroutine. A missing class ends the
 * call quietly, and any other reflection failure is only logged at debug level.
 */
package com.example.rlgram.notifications

import android.content.Context
import android.util.Log
import com.example.rlgram.network.FcmTokenRequest
import com.example.rlgram.network.RetrofitClient
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Регистрация FCM-токена на backend (опционально, если в проекте добавлен Firebase).
 * Firebase Messaging ищется через reflection; если класса нет, метод ничего не делает.
 */
object FcmTokenRegistrar {
    private const val TAG = "FcmTokenRegistrar"
    private const val FCM_CLASS = "com.google.firebase.messaging.FirebaseMessaging"

    fun registerIfAvailable(context: Context, authToken: String) {
        // A blank auth token stops the method before any reflection work.
        if (authToken.isBlank()) return
        // If the class cannot be loaded, forName throws, this yields null, and the method returns
        // without logging.
        val messagingClass = runCatching { Class.forName(FCM_CLASS) }.getOrNull() ?: return
        runCatching {
            // runCatching is inline, so these `return`s leave registerIfAvailable itself rather
            // than only the lambda.
            val instance = messagingClass.getMethod("getInstance").invoke(null) ?: return
            val token = messagingClass.getMethod("getToken").invoke(instance) ?: return
            // The listener type is known only at runtime, so the method is chosen by name and
            // arity, and the first matching overload wins.
            val addListener = token.javaClass.methods.firstOrNull {
                it.name == "addOnSuccessListener" && it.parameterTypes.size == 1
            } ?: return
            val onSuccessClass = Class.forName("com.google.android.gms.tasks.OnSuccessListener")
            val proxy = Proxy.newProxyInstance(
                onSuccessClass.classLoader,
                arrayOf(onSuccessClass),
            ) { _, method, args ->
                if (method.name == "onSuccess" && args != null && args.isNotEmpty()) {
                    // A null or blank token value is dropped without any backend call.
                    val tokenValue = args[0]?.toString()?.takeIf { it.isNotBlank() }
                    if (tokenValue != null) {
                        // A fresh scope that no lifecycle owns, so the upload is neither awaited
                        // nor cancelled by the caller, and failures are only logged.
                        CoroutineScope(Dispatchers.IO).launch {
                            runCatching {
                                RetrofitClient.api.registerFcmToken(authToken, FcmTokenRequest(tokenValue))
                            }.onFailure { error ->
                                Log.d(TAG, "FCM register failed: ${error.message}")
                            }
                        }
                    }
                }
                null
            }
            // Only the listener is attached here, and the upload happens later, when the token
            // task succeeds.
            addListener.invoke(token, proxy)
        }.onFailure { error ->
            Log.d(TAG, "Firebase Messaging unavailable: ${error.message}")
        }
    }
}
