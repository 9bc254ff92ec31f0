/*
 * Opens a grace window for geofence SMS using default shared preferences. onAppStart compares a
 * stored marker with a fixed constant. On a mismatch it sets a deadline six hours ahead and clears
 * zone states. geofenceSmsAllowed then checks the clock against that deadline.
 */
package org.pelsavan.client

import android.content.Context

import androidx.preference.PreferenceManager

/**
 * Protecție SMS la geofence după actualizare.
 *
 * La prima pornire a unei versiuni diferite, SMS-urile de geofence sunt suspendate 6h,
 * iar stările zonelor sunt resetate.
 */
object AppSmsGuard {

    const val KEY_GEOFENCE_SMS_GRACE_UNTIL = "geofence_sms_grace_until_ms"

    private const val KEY_LAST_VERSION = "family_safety_last_version_code"
    private const val GEOFENCE_ZONE_STATES = "geofence_zone_states"
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    private const val GRACE_MS = 6 * 60 * 60 * 1000L
    private const val MIGRATION_VERSION = 54

    fun onAppStart(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val last = prefs.getInt(KEY_LAST_VERSION, 0)
        // A missing key reads as 0, so a fresh install also opens the window; equality returns
        // early so later starts do not push the deadline forward.
        if (MIGRATION_VERSION == last) {
            return
        }
        prefs.edit()
            .putInt(KEY_LAST_VERSION, MIGRATION_VERSION)
            .putLong(KEY_GEOFENCE_SMS_GRACE_UNTIL, System.currentTimeMillis() + GRACE_MS)
            .putString(GEOFENCE_ZONE_STATES, "{}")
            .apply()
    }

    fun geofenceSmsAllowed(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val until = prefs.getLong(KEY_GEOFENCE_SMS_GRACE_UNTIL, 0L)
        // With no stored deadline the default 0 allows sending; reaching the deadline exactly also
        // allows it.
        return System.currentTimeMillis() >= until
    }
}
