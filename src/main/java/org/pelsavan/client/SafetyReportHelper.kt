/*
 * Writes daily and weekly safety report entries through SafetyEventLogger when each is switched on
 * in default shared preferences and its interval has passed. tick runs the daily check, then the
 * weekly one. Each check keeps its own last-report timestamp in preferences and stores it only
 * after logging. A missing timestamp reads as 0, so the first enabled check emits at once.
 */
package org.pelsavan.client

import android.content.Context

import androidx.preference.PreferenceManager

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Generează rapoarte automate de siguranță (zilnic, săptămânal).
 * Verifică dacă e momentul pentru un raport nou.
 */
object SafetyReportHelper {

    fun maybeEmitDaily(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (!prefs.getBoolean("safety_report_daily", false)) return
        val lastDaily = prefs.getLong("last_daily_report", 0L)
        val now = System.currentTimeMillis()
        // The interval is 86,400,000 ms: a report at 10:00 blocks the next until 10:00 the
        // following day. If the clock moves backwards, the difference goes negative and the check
        // skips.
        if (now - lastDaily < 24 * 60 * 60 * 1000L) return

        val sdf = SimpleDateFormat("dd MMM yyyy", Locale("ro", "RO"))
        val tracking = prefs.getBoolean("status", false)
        val routeActive = prefs.getBoolean("safety_route_share_active", false)
        val text = buildString {
            append("Raport ${sdf.format(Date())}")
            append(" · tracking: ${if (tracking) "ON" else "OFF"}")
            if (routeActive) {
                val dst = prefs.getString("safety_route_dest_label", "") ?: ""
                // A missing label becomes empty, so the text ends in "spre ".
                append(" · traseu activ spre ${dst}")
            }
        }
        SafetyEventLogger.log(context, "daily_report", text)
        prefs.edit().putLong("last_daily_report", System.currentTimeMillis()).apply()
    }

    fun maybeEmitWeekly(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (!prefs.getBoolean("safety_report_weekly", false)) return
        val lastWeekly = prefs.getLong("last_weekly_report", 0L)
        val now = System.currentTimeMillis()
        // The interval is 604,800,000 ms, seven daily intervals.
        if (now - lastWeekly < 7 * 24 * 60 * 60 * 1000L) return

        val sdf = SimpleDateFormat("dd MMM yyyy", Locale("ro", "RO"))
        val text = "Raport săptămânal ${sdf.format(Date())}"
        SafetyEventLogger.log(context, "weekly_report", text)
        prefs.edit().putLong("last_weekly_report", System.currentTimeMillis()).apply()
    }

    /** verifică ambele rapoarte (zilnic și săptămânal) */
    fun tick(context: Context) {
        maybeEmitDaily(context)
        maybeEmitWeekly(context)
    }
}
