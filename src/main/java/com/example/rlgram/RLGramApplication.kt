package com.example.rlgram

import android.app.Application
import android.content.Context
import com.example.rlgram.network.OfflineSync
import com.example.rlgram.notifications.MessageNotificationHelper

class RLGramApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Set up once per process, before any activity starts.
        MessageNotificationHelper.ensureChannels(this as Context)
        OfflineSync.bindAckListeners()
    }
}
