/*
 * Keeps the last GPS fix in the default shared preferences, storing latitude and longitude as
 * strings and speed as a float. readLatLon parses the two coordinates back and returns null if
 * either one is absent or not a number.
 */
package org.pelsavan.client

import android.content.Context

import androidx.preference.PreferenceManager

/**
 * Ultima poziție GPS cunoscută, păstrată în preferințele implicite.
 */
object LastKnownPositionStore {

    const val KEY_LAT = "last_lat"
    const val KEY_LON = "last_lon"
    const val KEY_SPEED_KMH = "last_speed_kmh"

    /**
     * Uses the application context, and apply() writes in the background without blocking the
     * caller.
     */
    fun save(context: Context, lat: Double, lon: Double, speedKmh: Float) {
        PreferenceManager.getDefaultSharedPreferences(context.applicationContext).edit()
            .putString(KEY_LAT, lat.toString())
            .putString(KEY_LON, lon.toString())
            .putFloat(KEY_SPEED_KMH, speedKmh)
            .apply()
    }

    /**
     * Citește ultima poziție cunoscută sau null dacă lipsește.
     */
    fun readLatLon(context: Context): Pair<Double, Double>? {
        val p = PreferenceManager.getDefaultSharedPreferences(context)
        // Coordinates are stored as strings, which keeps full Double precision that putFloat would
        // lose.
        val lat = p.getString(KEY_LAT, "")?.toDoubleOrNull() ?: return null
        val lon = p.getString(KEY_LON, "")?.toDoubleOrNull() ?: return null
        return lat to lon
    }
}
