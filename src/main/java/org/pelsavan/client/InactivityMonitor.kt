/*
 * Watches for a long stretch without recorded motion, asks the member to confirm they are well,
 * and then texts the SOS contacts. start schedules a main-looper tick every minute while the
 * inactivity preference is on. Each tick compares the stored last-motion time with the configured
 * minutes. Past that limit it posts a confirmation notification; at twice the limit it sends one
 * escalation, and it does not send another until motion resets the state. Tapping the notification
 * reaches ConfirmReceiver, which stamps a fresh motion time so the next tick sees the member as
 * active.
 */
package org.pelsavan.client

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager

class InactivityMonitor(private val context: Context) {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The repeating callback, kept so stop can remove it; null while stopped.
     */
    private var tick: Runnable? = null
    /** Set once the escalation SMS went out, cleared when motion is seen again. */
    private var escalated = false

    fun start() {
        // Cancels any earlier loop first, so calling start twice never leaves two ticks running.
        stop()
        if (!prefs.getBoolean("safety_inactivity_enabled", false)) return
        tick = object : Runnable {
            override fun run() {
                checkInactivity()
                handler.postDelayed(this, 60_000L)
            }
        }
        // The first check runs one minute after start, then once a minute.
        handler.postDelayed(tick!!, 60_000L)
    }

    fun stop() {
        tick?.let { handler.removeCallbacks(it) }
        tick = null
    }

    private fun checkInactivity() {
        val minutes = prefs.getInt("safety_inactivity_minutes", 0)
        // Values below 30, the default 0 among them, turn the check off.
        if (minutes < 30) return
        // With no stored motion time, the idle time comes out as zero.
        val lastMove = prefs.getLong("safety_last_motion_ts", System.currentTimeMillis())
        val idleMs = System.currentTimeMillis() - lastMove
        // With 30 minutes set, the prompt starts at 1,800,000 ms idle and escalation at 3,600,000
        // ms.
        if (idleMs < minutes * 60_000L) {
            escalated = false
            return
        }
        // Posted again on every idle tick; the fixed id 8801 replaces the earlier notification
        // instead of adding another.
        showWellnessPrompt()
        // The prompt has then stood unanswered for a further period of the same length.
        if (idleMs >= 2 * minutes * 60_000L && !escalated) {
            escalated = true
            escalateIfNoResponse()
        }
    }

    private fun showWellnessPrompt() {
        SafetyGuards.runSafe("inactivity_notify") {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            FamilyPollingManager.createNotificationChannels(context)
            val notification = NotificationCompat.Builder(context, "family_checkin")
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle("Ești bine?")
                .setContentText("Nu am detectat mișcare de ceva timp. Apasă pentru confirmare.")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(
                    PendingIntent.getBroadcast(
                        context, 8801, Intent(context, ConfirmReceiver::class.java),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
                .build()
            nm.notify(8801, notification)
        }
    }

    /**
     * Counts as motion, so the running monitor's next tick finds the idle time under the limit and
     * clears escalated.
     */
    fun confirmWell() {
        prefs.edit().putLong("safety_last_motion_ts", System.currentTimeMillis()).apply()
        SafetyEventLogger.log(context, "inactivity_ok", null)
    }

    fun escalateIfNoResponse() {
        val recipients = ContactsManager.getSosRecipients(context)
        if (recipients.isEmpty()) return
        // In test mode the message is only logged and no SMS goes out.
        val dryRun = prefs.getBoolean("safety_sos_test_mode", false)
        val msg = "⚠️ Family Safety: ${prefs.getString("device_name", "Membru")} nu a confirmat „Sunt bine” după perioada de inactivitate setată."
        if (dryRun) {
            SafetyEventLogger.log(context, "inactivity_escalate_test", msg)
            return
        }
        SmsSender.sendToMany(context, recipients.map { it.phone }, msg)
        SafetyEventLogger.log(context, "inactivity_escalate", null)
    }

    /** A tap on the prompt confirms that the member is well. */
    class ConfirmReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A fresh monitor is built for this; only the stored timestamp links it to the one
            // that is ticking.
            InactivityMonitor(context).confirmWell()
        }
    }
}
