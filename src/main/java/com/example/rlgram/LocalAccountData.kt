package com.example.rlgram

import android.content.Context
import com.example.rlgram.data.SessionPreferences
import com.example.rlgram.security.PinManager
import java.io.File

/** The account's data on this device, which the delete PIN wipes. */
object LocalAccountData {
    /** The saved session, the dialog, message and media caches, the offline queue and the PINs. */
    suspend fun clearDeletedData(context: Context) {
        SessionPreferences.clearPersistedCredentials(context)
        SessionPreferences.setPollUnreadSnapshot(context, 0)
        for (dir in listOf("dialog_cache", "message_cache", "media_cache", "offline_queue")) {
            File(context.filesDir, dir).deleteRecursively()
        }
        PinManager.clearPins(context)
    }
}
