package com.example.rlgram

import android.app.Application
import com.example.rlgram.network.OfflineSync
import com.example.rlgram.notifications.MessageNotificationHelper
import com.example.rlgram.security.E2eeManager

class RLGramApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Set up once per process, before any activity starts.
        MessageNotificationHelper.ensureChannels(this)
        // Keys are loaded for any entry, the poll job's notification previews included.
        E2eeManager.init(this)
        OfflineSync.bindAckListeners()
    }
}
