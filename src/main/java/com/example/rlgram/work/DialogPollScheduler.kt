package com.example.rlgram.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.example.rlgram.chat.MessagePreview
import com.example.rlgram.data.SessionPreferences
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.notifications.MessageNotificationHelper
import java.util.concurrent.TimeUnit

/**
 * The background dialog poll: a periodic job that reads the dialog list with the saved session and
 * notifies when the unread sum grew past the snapshot the dialog list and the last poll left.
 */
object DialogPollScheduler {
    private const val WORK_NAME = "dialog_poll"

    fun schedule(context: Context) {
        val request = PeriodicWorkRequestBuilder<DialogPollWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    }
}

class DialogPollWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Without a saved session (logged out, or stealth mode) there is nothing to poll.
        val session = SessionPreferences.loadPersistedSession(applicationContext) ?: return Result.success()
        val dialogs = try {
            val response = RetrofitClient.api.getDialogs(session.bearerToken)
            if (!response.isSuccessful) return Result.retry()
            response.body()?.dialogs.orEmpty()
        } catch (e: Exception) {
            return Result.retry()
        }
        val sum = dialogs.sumOf { it.unread_count }
        if (sum > SessionPreferences.getPollUnreadSnapshot(applicationContext)) {
            // The newest unread chat is notified, under the id the socket's notification uses.
            dialogs.filter { it.unread_count > 0 }.maxByOrNull { it.created_at.orEmpty() }?.let { d ->
                val raw = d.last_message.orEmpty()
                val text = MessagePreview.decrypt(raw, session.bearerToken, d.peer_id, d.conversationId(), d.isGroup)
                MessageNotificationHelper.notifyNewMessage(
                    applicationContext,
                    d.displayName(),
                    text?.let { MessagePreview.labelForDecrypted(it) } ?: MessagePreview.fromStoredText(raw, d.peer_id, d.conversationId(), d.isGroup),
                    d.conversationId() + 100_000,
                    d.peer_id?.takeIf { !d.isGroup },
                )
            }
        }
        SessionPreferences.setPollUnreadSnapshot(applicationContext, sum)
        return Result.success()
    }
}
