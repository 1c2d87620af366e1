/*
 * Creates the high-importance message and call notification channels, and posts message and
 * incoming-call notifications that open MainActivity when tapped. Each notify method first checks
 * the posting permission, then re-creates its own channel, wraps the launch intent in a
 * PendingIntent keyed by the notification id, and posts. Channels are created again on every post.
 * Re-creating an existing channel id does not duplicate it, and Android keeps the importance the
 * user set.
 */
package com.example.rlgram.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.rlgram.MainActivity
import com.example.rlgram.R

object MessageNotificationHelper {
    const val CHANNEL_ID = "rlgram_messages"
    const val CHANNEL_CALLS = "rlgram_calls"
    /**
     * Intent extra key carrying the sender id. It is attached only when notifyNewMessage gets a
     * positive senderId.
     */
    const val EXTRA_OPEN_SENDER_ID = "open_sender_id"

    fun ensureChannels(context: Context) {
        ensureChannel(context)
        ensureCallChannel(context)
    }

    /**
     * The POST_NOTIFICATIONS runtime permission exists only from Android 13, so older versions
     * always report true.
     */
    fun canPostNotifications(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun ensureChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Сообщения RLGram",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Уведомления о новых сообщениях"
            enableVibration(true)
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    fun notifyNewMessage(
        context: Context,
        senderName: String,
        preview: String,
        notificationId: Int,
        senderId: Int? = null,
    ) {
        // Without permission the message is dropped silently, with no retry or queue.
        if (!canPostNotifications(context)) return
        ensureChannel(context)
        // The application context is used for the intent, the PendingIntent and the builder, so no
        // activity context is held by the notification.
        val appContext = context.applicationContext
        val openIntent = Intent(appContext, MainActivity::class.java).apply {
            // NEW_TASK is required when starting an activity from a non-activity context.
            // CLEAR_TOP removes activities above an existing MainActivity so it receives the
            // intent.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // A null, zero or negative sender id opens the app without the extra.
            if (senderId != null && senderId > 0) {
                putExtra(EXTRA_OPEN_SENDER_ID, senderId)
            }
        }
        // The notification id doubles as the request code, so each id has its own PendingIntent.
        // For example, two posts with id 7 share one PendingIntent, and UPDATE_CURRENT gives it
        // the second post's sender extra.
        val pendingIntent = PendingIntent.getActivity(
            appContext,
            notificationId,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_message)
            .setContentTitle(senderName)
            .setContentText(preview)
            .setStyle(NotificationCompat.BigTextStyle().bigText(preview))
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
            .build()
        // Posting with an id already shown replaces that notification instead of adding a new one.
        NotificationManagerCompat.from(appContext).notify(notificationId, notification)
    }

    /**
     * Private, so it is reached only through ensureChannels and notifyIncomingCall.
     */
    private fun ensureCallChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_CALLS,
            "Звонки RLGram",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Входящие аудио- и видеозвонки"
            enableVibration(true)
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    fun notifyIncomingCall(
        context: Context,
        callerName: String,
        isVideo: Boolean,
        notificationId: Int,
    ) {
        if (!canPostNotifications(context)) return
        ensureCallChannel(context)
        val appContext = context.applicationContext
        val openIntent = Intent(appContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The request code is shared with message notifications, so equal ids for a call and a
        // message reuse one PendingIntent, and the call's extra-less intent replaces the
        // message's.
        val pendingIntent = PendingIntent.getActivity(
            appContext,
            notificationId,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The title becomes "Видеозвонок: " or "Звонок: " followed by callerName.
        val title = if (isVideo) "Видеозвонок" else "Звонок"
        // Priority and defaults affect only pre-Android 8 devices. From Android 8 on, the call
        // channel's importance governs.
        val notification = NotificationCompat.Builder(appContext, CHANNEL_CALLS)
            .setSmallIcon(R.drawable.ic_notification_message)
            .setContentTitle("$title: $callerName")
            .setContentText("Нажмите, чтобы открыть приложение")
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .build()
        NotificationManagerCompat.from(appContext).notify(notificationId, notification)
    }
}
