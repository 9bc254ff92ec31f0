package org.pelsavan.client

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Push de la serverul familiei: un mesaj trezește notificările de chat, un token nou se
 * înregistrează pe server.
 */
class FamilyMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        FamilyChatNotifier.onPushWake(this, message.data["title"], message.data["body"])
    }

    override fun onNewToken(token: String) {
        GoogleFamilyFcmRegistrar.registerIfNeeded(this)
    }
}
