/*
 * Sends a location check-in from an ACTION_CHECKIN broadcast and reports the result in a
 * short-lived notification. onReceive rebuilds a CheckinLocation from the extras and hands it to
 * CheckinManager.sendCheckin, whose callbacks call showFeedback. The companion also builds a
 * PendingIntent that targets CheckinIntentService instead of this receiver. That service writes
 * and reads the same extra keys with the same defaults.
 */
package org.pelsavan.client

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

/**
 * Primește acțiunea de check-in, trimite check-in-ul și afișează o notificare de confirmare.
 */
class CheckinActionReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_CHECKIN = "org.pelsavan.client.ACTION_CHECKIN"
        const val EXTRA_LOCATION_ID = "location_id"
        const val EXTRA_LOCATION_LABEL = "location_label"
        const val EXTRA_LOCATION_EMOJI = "location_emoji"
        const val EXTRA_LOCATION_SMS = "location_sms"
        const val NOTIF_ID_FEEDBACK = 9001

        /**
         * FLAG_UPDATE_CURRENT overwrites the extras of an existing PendingIntent for the same
         * service and requestCode, so each location needs its own requestCode to keep its own
         * extras.
         */
        fun buildServicePendingIntent(
            context: Context,
            location: CheckinManager.CheckinLocation,
            requestCode: Int
        ): PendingIntent {
            val intent = CheckinIntentService.buildIntent(context, location)
            // FLAG_IMMUTABLE exists only from API 23 (M), so older versions get
            // FLAG_UPDATE_CURRENT alone.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            return PendingIntent.getService(context, requestCode, intent, flags)
        }

        /**
         * Every call reuses NOTIF_ID_FEEDBACK, so a newer result replaces the previous
         * notification; it is posted on channel "checkin", cancels on tap and is set to disappear
         * after 4000 ms.
         */
        fun showFeedback(context: Context, emoji: String, label: String, success: Boolean) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val text = if (success) "✅ Check-in trimis: $emoji $label"
            else "❌ Eroare la trimiterea check-in-ului"

            val notification: Notification = NotificationCompat.Builder(context, "checkin")
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle("Family Safety")
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setTimeoutAfter(4000)
                .build()

            manager.notify(NOTIF_ID_FEEDBACK, notification)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_CHECKIN) return

        // Without an id nothing is sent or shown; the label falls back to the id, the emoji to a
        // pin and sms to false.
        val id = intent.getStringExtra(EXTRA_LOCATION_ID) ?: return
        val label = intent.getStringExtra(EXTRA_LOCATION_LABEL) ?: id
        val emoji = intent.getStringExtra(EXTRA_LOCATION_EMOJI) ?: "📍"
        val sms = intent.getBooleanExtra(EXTRA_LOCATION_SMS, false)

        Log.i("CheckinReceiver", "Check-in primit: $label")
        val location = CheckinManager.CheckinLocation(id, label, emoji, sms)

        CheckinManager.sendCheckin(
            context = context,
            location = location,
            onSuccess = { showFeedback(context, emoji, label, true) },
            onError = { showFeedback(context, emoji, label, false) }
        )
    }
}
