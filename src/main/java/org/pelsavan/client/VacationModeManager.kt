/*
 * Keeps a vacation flag and its end time in the default shared preferences. activate sets both
 * values and logs the start. Each later call to applyIfNeeded clears them and logs an automatic
 * end once the stored time has passed.
 */
package org.pelsavan.client

import android.content.Context

import androidx.preference.PreferenceManager

object VacationModeManager {
    fun activate(context: Context, untilMillis: Long) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("safety_vacation_active", true)
            .putLong("safety_vacation_until", untilMillis)
            .apply()
        SafetyEventLogger.log(context, "vacation_start", untilMillis.toString())
    }

    fun applyIfNeeded(context: Context) {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        if (!sp.getBoolean("safety_vacation_active", false)) return
        val until = sp.getLong("safety_vacation_until", 0L)
        // A stored end time of 0 counts as no end, so the flag stays on until cleared elsewhere.
        if (until > 0L && System.currentTimeMillis() > until) {
            sp.edit().putBoolean("safety_vacation_active", false).remove("safety_vacation_until").apply()
            SafetyEventLogger.log(context, "vacation_end", "auto")
        }
    }
}
