/*
 * Decides whether the device is at its configured home and, while it is, stretches the location
 * reporting interval to HOME_INTERVAL_MS. The home centre, radius and an enabled flag live in
 * shared object state. loadCached fills that state from private preferences. refreshConfigIfNeeded
 * replaces it from a server JSON response at most once per 15 minutes, on a background thread,
 * then persists it and registers a home geofence zone. effectiveIntervalMs joins the pieces: each
 * call may start a refresh, then picks the interval from isInsideHome, whose lock is the same one
 * the refresh holds while writing.
 */
package org.pelsavan.client

import android.content.Context
import android.location.Location
import android.util.Log
import androidx.preference.PreferenceManager
import java.net.URLEncoder
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

object HomeTrackingPolicy {
    private const val PREFS = "home_tracking_policy"
    private const val CONFIG_API = "https://tracking.example/api/family/tracking-config"
    /**
     * Minimum gap between config fetches, equal to the 15 minutes of HOME_INTERVAL_MS.
     */
    private const val CONFIG_REFRESH_MS = 15 * 60_000L
    const val HOME_INTERVAL_MS = 15 * 60_000L

    /**
     * Margin added to the home radius by isInsideHomeExpanded, so a home of 80 m counts as 180 m
     * there.
     */
    private const val HOME_GEOFENCE_BUFFER_M = 100.0

    private var homeConfigured = false
    private var cachedHomeLat: Double? = null
    private var cachedHomeLon: Double? = null
    /**
     * Radius in meters used until a config is fetched or loaded.
     */
    private var cachedRadiusM: Double = 80.0
    private var lastConfigFetchMs = 0L

    fun refreshConfigIfNeeded(context: Context, deviceUniqueId: String) {
        val now = System.currentTimeMillis()
        // The fetch time is stamped before the request starts, so a slow or failed fetch still
        // holds off the next one for 15 minutes.
        if (now - lastConfigFetchMs < CONFIG_REFRESH_MS) return
        lastConfigFetchMs = now
        Thread {
            try {
                val encoded = URLEncoder.encode(deviceUniqueId, Charsets.UTF_8.name())
                val conn = FamilyApi.openConn("$CONFIG_API?uniqueId=$encoded")
                conn.connectTimeout = 12000
                conn.readTimeout = 12000
                conn.requestMethod = "GET"
                if (conn.responseCode == 200) {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(body)
                    // Written under the lock that the inside-home checks take, so the location
                    // thread never sees half of a new config.
                    synchronized(this) {
                        homeConfigured = json.optBoolean("homeConfigured", false)
                        cachedRadiusM = json.optDouble("homeRadiusM", 80.0)
                        // isNull is true for an absent key as well, and clearing both coordinates
                        // makes every inside check return false.
                        if (json.isNull("homeLat") || json.isNull("homeLon")) {
                            cachedHomeLat = null
                            cachedHomeLon = null
                        } else {
                            cachedHomeLat = json.getDouble("homeLat")
                            cachedHomeLon = json.getDouble("homeLon")
                        }
                    }
                    // Persisted so loadCached can restore it after a restart; the radius is stored
                    // in whole meters (80.7 reloads as 80), coordinates as Float, and NaN marks a
                    // missing coordinate.
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putBoolean("homeConfigured", homeConfigured)
                        .putLong("homeRadiusM", cachedRadiusM.toLong())
                        .putFloat("homeLat", cachedHomeLat?.toFloat() ?: Float.NaN)
                        .putFloat("homeLon", cachedHomeLon?.toFloat() ?: Float.NaN)
                        .apply()
                    // Reached only after a 200 response.
                    syncHomeGeofenceZoneIfNeeded(context)
                }
                // Any status ends here; a failed read has already closed the stream through use.
                conn.disconnect()
            } catch (e: Exception) {
                Log.w("HomeTrackingPolicy", "config fetch failed", e)
            }
        }.start()
    }

    /**
     * Restores the last persisted config; with nothing stored, the defaults leave home
     * unconfigured and the radius at 80 m.
     */
    @Synchronized
    fun loadCached(context: Context) {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        homeConfigured = sp.getBoolean("homeConfigured", false)
        cachedRadiusM = sp.getLong("homeRadiusM", 80L).toDouble()
        val lat = sp.getFloat("homeLat", Float.NaN).toDouble()
        val lon = sp.getFloat("homeLon", Float.NaN).toDouble()
        cachedHomeLat = if (lat.isNaN()) null else lat
        cachedHomeLon = if (lon.isNaN()) null else lon
    }

    @Synchronized
    fun isInsideHome(location: Location?): Boolean {
        // A null location, a disabled home or a missing coordinate all count as not at home.
        if (!homeConfigured || location == null) return false
        val hLat = cachedHomeLat ?: return false
        val hLon = cachedHomeLon ?: return false
        return distanceMeters(location.latitude, location.longitude, hLat, hLon) <= cachedRadiusM
    }

    /**
     * Same test on raw coordinates, with the radius widened by HOME_GEOFENCE_BUFFER_M.
     */
    @Synchronized
    fun isInsideHomeExpanded(lat: Double, lon: Double): Boolean {
        if (!homeConfigured) return false
        val hLat = cachedHomeLat ?: return false
        val hLon = cachedHomeLon ?: return false
        return distanceMeters(lat, lon, hLat, hLon) <= cachedRadiusM + HOME_GEOFENCE_BUFFER_M
    }

    fun syncHomeGeofenceZoneIfNeeded(context: Context) {
        if (!homeConfigured) return
        val lat = cachedHomeLat ?: return
        val lon = cachedHomeLon ?: return
        // The zone radius is truncated to whole meters and held to 80–200 m, so a configured 50 m
        // becomes 80 and 350 m becomes 200.
        val radius = cachedRadiusM.toInt().coerceIn(80, 200)
        GeofenceZoneManager.addZone(
            context,
            GeofenceZone(
                id = "panel_home",
                name = "Acasă",
                emoji = "🏠",
                lat = lat,
                lon = lon,
                radiusMeters = radius,
                notifyEnter = true,
            ),
        )
    }

    /**
     * The refresh runs asynchronously, so this call still decides with the config held before it
     * started.
     */
    fun effectiveIntervalMs(context: Context, baseIntervalMs: Long, location: Location?): Long {
        refreshConfigIfNeeded(context, deviceIdFromPrefs(context))
        return if (isInsideHome(location)) HOME_INTERVAL_MS else baseIntervalMs
    }

    private fun deviceIdFromPrefs(context: Context): String {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("id", "") ?: ""
    }

    // Haversine distance in meters.
    private fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Mean Earth radius in meters; a change of 0.001 degrees in latitude comes to about 111 m.
        val R = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return R * c
    }
}
