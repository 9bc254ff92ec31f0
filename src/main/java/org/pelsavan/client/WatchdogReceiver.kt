/*
 * Keeps the tracking service running while the "status" preference is on. Each alarm broadcast
 * starts TrackingService in the foreground and then books the next alarm: two minutes out on
 * success, or 15 seconds out after a failed start. schedule and cancel build the same broadcast
 * PendingIntent with request code 999, so cancel removes the pending alarm. When status is off,
 * the receiver books nothing, which ends the chain.
 */
package org.pelsavan.client

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.preference.PreferenceManager

/**
 * Watchdog pentru serviciul de tracking:
 * - Pornește TrackingService dacă utilizatorul l-a activat (status=true)
 * - Se reprogramează singur cu setAlarmClock
 */
class WatchdogReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val statusOn = prefs.getBoolean("status", false)
        if (!statusOn) return  // utilizatorul a oprit intenționat — nu reporni

        Log.i(TAG, "Watchdog: verificare serviciu tracking")

        try {
            androidx.core.content.ContextCompat.startForegroundService(
                context,
                Intent(context, TrackingService::class.java)
            )
        } catch (e: Exception) {
            Log.w(TAG, "Watchdog: nu s-a putut reporni serviciul: ${e.message}")
            // Reschedule mai agresiv (15s)
            schedule(context, delayMs = 15_000L)
            return
        }
        // Reschedule la intervalul normal doar dacă pornirea a reușit
        schedule(context)
    }

    companion object {
        private const val TAG = "WatchdogReceiver"
        private const val REQUEST_CODE = 999
        /**
         * 2 * 60,000 ms is 120,000 ms, the delay used after a successful start.
         */
        private const val INTERVAL_MS = 2 * 60_000L   // 2 min

        /**
         * Programează watchdog la intervalul dat (default 2 min).
         * Folosește setAlarmClock.
         */
        fun schedule(context: Context, delayMs: Long = INTERVAL_MS) {
            try {
                val intent = Intent(context, WatchdogReceiver::class.java)
                // AlarmManager treats a matching PendingIntent as the same alarm, so each call
                // replaces the earlier one rather than adding another. FLAG_IMMUTABLE exists only
                // from API 23.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            PendingIntent.FLAG_IMMUTABLE else 0)
                val pi = PendingIntent.getBroadcast(
                    context, REQUEST_CODE, intent,
                    flags
                )
                val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // Intent afișat pentru alarmă: deschide ecranul principal
                val showIntent = PendingIntent.getActivity(
                    context, 1000,
                    Intent(context, TabMainActivity::class.java),
                    flags
                )
                // setAlarmClock fires at an exact wall-clock time. For example, a delayMs of
                // 15,000 sets the trigger 15 seconds after now, and showIntent is what the system
                // offers for the displayed alarm.
                am.setAlarmClock(
                    AlarmManager.AlarmClockInfo(System.currentTimeMillis() + delayMs, showIntent),
                    pi
                )
            } catch (e: Exception) {
                // Failures are only logged and no alarm is booked, so the watchdog stays idle
                // until schedule is called again.
                Log.w(TAG, "Watchdog schedule failed: ${e.message}")
            }
        }

        fun cancel(context: Context) {
            val intent = Intent(context, WatchdogReceiver::class.java)
            val pi = PendingIntent.getBroadcast(
                context, REQUEST_CODE, intent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                else PendingIntent.FLAG_UPDATE_CURRENT
            )
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.cancel(pi)
        }
    }
}
