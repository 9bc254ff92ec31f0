package org.pelsavan.client

import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Canalele de notificare ale aplicației și alertele de siguranță postate pe ele.
 */
object FamilyPollingManager {

    const val CHANNEL_SAFETY = "safety_alerts"

    /** Creating a channel that exists only updates its name, so repeated calls are harmless. */
    fun createNotificationChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        listOf(
            ApiModelHelper.createNotificationChannel("family_checkin", "Ești bine?", NotificationManager.IMPORTANCE_HIGH),
            ApiModelHelper.createNotificationChannel("checkin", "Check-in", NotificationManager.IMPORTANCE_DEFAULT),
            ApiModelHelper.createNotificationChannel(CHANNEL_SAFETY, "Alerte siguranță", NotificationManager.IMPORTANCE_HIGH)
        ).forEach { nm.createNotificationChannel(it) }
    }

    /** Geofence, connection-loss and proximity alerts. A new alert with the same id replaces the old one. */
    fun showAlert(context: Context, id: Int, title: String, text: String) {
        createNotificationChannels(context)
        val notification = NotificationCompat.Builder(context, CHANNEL_SAFETY)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (_: SecurityException) {
        }
    }
}
