/*
 * Keeps a home point and radius in the default shared preferences and tells the location pipeline
 * when a fix need not be uploaded. maybeAutoLearn builds a candidate under the home_learn_* keys
 * until 12 fixes fall within 100 m of it. setHome then stores the candidate and turns auto-learn
 * off. shouldSkipUpload reads the home through getHome and limits at-home uploads to one presence
 * heartbeat per 15 minutes, using a stored timestamp. All state lives in preferences, so it
 * survives restarts. Writes use apply(), which commits asynchronously.
 */
package org.pelsavan.client

import android.content.Context
import android.location.Location
import androidx.preference.PreferenceManager

/**
 * Stores a home anchor (lat, lon, radius) in the default shared preferences and
 * decides whether uploads can be skipped while the device rests at home.
 *
 * Settings:
 *   "home_anchor_lat"               String?  → set manually or by auto-learn
 *   "home_anchor_lon"               String?
 *   "home_anchor_radius_m"          Float    default 130
 *   "home_anchor_suppress"          Boolean  default true
 *   "home_anchor_auto_learn"        Boolean  default true
 *   "home_anchor_last_presence_ms"  Long     internal
 */
object HomeAnchorStore {

    // ── Preference keys ───────────────────────────────────────────────────────
    const val KEY_HOME_LAT = "home_anchor_lat"
    const val KEY_HOME_LON = "home_anchor_lon"
    const val KEY_HOME_RADIUS_M = "home_anchor_radius_m"
    const val KEY_HOME_SUPPRESS = "home_anchor_suppress"
    /**
     * setHome writes false here, so saving a home switches auto-learn off.
     */
    const val KEY_HOME_AUTO_LEARN = "home_anchor_auto_learn"

    // Internal: last heartbeat timestamp for the ~15-min presence throttle
    private const val KEY_LAST_HOME_PRESENCE_MS = "home_anchor_last_presence_ms"

    /**
     * Used when setHome gets no radius and when no radius is stored.
     */
    private const val DEFAULT_RADIUS_M = 130.0

    /**
     * Returns `true` when the caller should skip the upload: device is inside the
     * home radius, slower than 8 km/h, and a presence heartbeat was sent less than
     * 15 min ago.
     *
     * @param lat   Device latitude (decimal degrees).
     * @param lon   Device longitude (decimal degrees).
     * @param speedMps Ground speed in metres/second (`location.speed` from Location).
     * @return `true` → skip upload for this fix.
     */
    fun shouldSkipUpload(context: Context, lat: Double, lon: Double, speedMps: Float): Boolean {
        // Each check returns false (upload) early. Only an enabled, configured home with a slow
        // fix inside it reaches the throttle.
        if (!isSuppressAtHomeEnabled(context)) return false
        val home = getHome(context) ?: return false
        val distM = distanceMeters(lat, lon, home.first, home.second)
        // The radius is inclusive: a fix exactly 130 m away counts as home.
        if (distM > home.third) return false        // outside home radius — always upload
        // The threshold is about 2.22 m/s. A speed of 2.0 m/s is 7.2 km/h and continues. A speed
        // of 2.5 m/s is 9.0 km/h and uploads.
        if (speedMps * 3.6f >= 8f) return false     // moving near home — still upload travel path
        // At home + slow — allow a sparse presence ping every ~15 min so viewers know the device is on.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val nowMs = System.currentTimeMillis()
        // The 0 default lets the first at-home fix through, since nowMs - 0 is far above 15
        // minutes.
        val lastMs = prefs.getLong(KEY_LAST_HOME_PRESENCE_MS, 0L)
        val presenceIntervalMs = 15L * 60 * 1000
        // If the last heartbeat was at t, a fix at t+10 min is skipped and a fix at t+16 min
        // passes. A clock moved backwards gives a negative difference, and fixes are skipped until
        // it catches up.
        if (nowMs - lastMs >= presenceIntervalMs) {
            // The timestamp is written before returning, so the next 15 minutes of at-home fixes
            // are skipped.
            prefs.edit().putLong(KEY_LAST_HOME_PRESENCE_MS, nowMs).apply()
            return false            // allow this one presence heartbeat through
        }
        return true
    }

    /** Whether upload suppression at home is enabled (default true). */
    fun isSuppressAtHomeEnabled(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(KEY_HOME_SUPPRESS, true)

    /**
     * Learns the home anchor from repeated nearby fixes when [KEY_HOME_AUTO_LEARN] is on.
     * No-op if home is already saved.
     */
    fun maybeAutoLearn(context: Context, lat: Double, lon: Double) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (!prefs.getBoolean(KEY_HOME_AUTO_LEARN, true)) return
        // hasHome only checks that both keys exist, so even an unparseable stored value stops
        // learning.
        if (hasHome(context)) return        // already set — don't override silently

        // Candidate point and the number of fixes seen near it, stored under "home_learn_*".
        val sampleCount = prefs.getInt("home_learn_n", 0)
        val sampleLat = prefs.getString("home_learn_lat", null)?.toDoubleOrNull()
        val sampleLon = prefs.getString("home_learn_lon", null)?.toDoubleOrNull()

        // A missing candidate or a zero count starts a new candidate with this fix.
        if (sampleLat == null || sampleLon == null || sampleCount == 0) {
            // First sample — store and wait
            prefs.edit()
                .putString("home_learn_lat", lat.toString())
                .putString("home_learn_lon", lon.toString())
                .putInt("home_learn_n", 1)
                .apply()
            return
        }

        // If this sample is far from the candidate (> 100 m), restart from this fix.
        if (distanceMeters(lat, lon, sampleLat, sampleLon) > 100.0) {
            prefs.edit()
                .putString("home_learn_lat", lat.toString())
                .putString("home_learn_lon", lon.toString())
                .putInt("home_learn_n", 1)
                .apply()
            return
        }

        // Example: the first fix stores n=1. Eleven more fixes within 100 m bring n to 12 and save
        // the home.
        val newN = sampleCount + 1
        prefs.edit().putInt("home_learn_n", newN).apply()

        // After 12 nearby fixes the candidate becomes the home anchor
        if (newN >= 12) {
            // The candidate point is saved, not the current fix, with the 130 m default radius.
            // The home_learn_* keys stay in preferences.
            setHome(context, sampleLat, sampleLon)
        }
    }

    /**
     * Persist home latitude, longitude, and geofence radius. Disarms auto-learn.
     */
    fun setHome(context: Context, lat: Double, lon: Double, radiusM: Double = DEFAULT_RADIUS_M) {
        // A single editor applies all four values together.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(KEY_HOME_LAT, lat.toString())
            .putString(KEY_HOME_LON, lon.toString())
            .putFloat(KEY_HOME_RADIUS_M, radiusM.toFloat())
            .putBoolean(KEY_HOME_AUTO_LEARN, false)
            .apply()
    }

    /** @return true when both [KEY_HOME_LAT] and [KEY_HOME_LON] are stored. */
    fun hasHome(context: Context): Boolean {
        val p = PreferenceManager.getDefaultSharedPreferences(context)
        return p.contains(KEY_HOME_LAT) && p.contains(KEY_HOME_LON)
    }

    /** @return Pair(lat, lon) of home or null if not configured. */
    fun homeLatLon(context: Context): Pair<Double, Double>? {
        // Drops the radius. Returns null under the same parsing rules as getHome.
        val home = getHome(context) ?: return null
        return home.first to home.second
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    /** @return Triple(lat, lon, radiusM) or null if not yet configured. */
    private fun getHome(context: Context): Triple<Double, Double, Double>? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing or unparseable coordinate gives null, so shouldSkipUpload always uploads.
        val lat = prefs.getString(KEY_HOME_LAT, null)?.toDoubleOrNull() ?: return null
        val lon = prefs.getString(KEY_HOME_LON, null)?.toDoubleOrNull() ?: return null
        val rad = prefs.getFloat(KEY_HOME_RADIUS_M, DEFAULT_RADIUS_M.toFloat()).toDouble()
        return Triple(lat, lon, rad)
    }

    private fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val result = FloatArray(1)
        // distanceBetween writes the distance in metres to result[0]. One slot is enough because
        // bearings are not requested.
        Location.distanceBetween(lat1, lon1, lat2, lon2, result)
        return result[0].toDouble()
    }
}
