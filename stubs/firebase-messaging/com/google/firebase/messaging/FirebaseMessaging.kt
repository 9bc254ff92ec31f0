// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: hands out one local push token.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    /** Made once per process, so every call sees the same token. */
    val token: Task<String> = Task("stub-fcm-" + UUID.randomUUID().toString())

    companion object {
        private val single = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = single
    }
}
