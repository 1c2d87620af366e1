// Stand-in for Firebase Cloud Messaging (an outside push service that can't run here): just the
// members FcmTokenRegistrar looks up by reflection. The token is this install's own random id; the
// Task comes from the Play services stand-in in stubs/mlkit.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val token = UUID.randomUUID().toString()

    fun getToken(): Task<String> = Task.of { token }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
