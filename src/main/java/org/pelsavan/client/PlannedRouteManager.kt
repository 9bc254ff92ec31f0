/*
 * Keeps one planned route per device in the default shared preferences and reports it to a family
 * server. startPlannedRoute fetches a polyline from the directions endpoint on a worker thread,
 * stores it with the destination, announces it in the route chat and posts it as active. Each tick
 * call reads the last known position and ends the route within 100 m of the destination. Otherwise
 * it opens a one-time deviation screen when the position is farther from the polyline than the
 * threshold, and re-posts status at most every 90 s. confirmDivertOk, confirmDeviationSos and
 * onDeviationTimeout handle deviation answers around a shared pending flag, while cancel or
 * arrival clear local state and delete the server record.
 */
package org.pelsavan.client

import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Member planned route: fetched polyline, deviation check against it, auto-arrival within 100 m.
 * The route is synced to the family-active-route endpoint.
 */
object PlannedRouteManager {

    /**
     * Keys in the default shared preferences. The active flag gates tick and cancelPlannedRoute,
     * and the destination coordinates and label sit beside them under literal keys.
     */
    private const val KEY_ACTIVE = "safety_route_share_active"
    private const val KEY_POLYLINE = "planned_route_polyline_json"
    /**
     * An absent value reads as 0 in tick, so removing it makes the next tick sync at once.
     */
    private const val KEY_LAST_SYNC_MS = "planned_route_last_sync_ms"
    /**
     * Set when the deviation screen is launched and cleared on return to the route, on
     * confirmDivertOk, arrival, cancel or a new start; onDeviationTimeout acts only while it is
     * set.
     */
    private const val KEY_DEVIATION_PENDING = "planned_route_deviation_pending"
    private const val KEY_DEVIATION_THRESHOLD = "planned_route_deviation_threshold_m"
    private const val KEY_STARTED_AT = "planned_route_started_at"

    /**
     * Falls back to 180 m when no threshold is stored, and the same value is sent to the server in
     * every sync.
     */
    fun defaultThresholdM(context: Context): Int =
        PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_DEVIATION_THRESHOLD, 180)

    /**
     * With no last known position, onDone gets false at once on the caller's thread; otherwise it
     * runs on the worker thread, with true only after the route is stored and announced.
     */
    fun startPlannedRoute(
        context: Context,
        destLat: Double,
        destLon: Double,
        destLabel: String,
        onDone: (Boolean) -> Unit,
    ) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val from = LastKnownPositionStore.readLatLon(context)
        if (from == null) {
            onDone(false)
            return
        }
        Thread {
            try {
                val conn = FamilyApi.openConn("https://fleet.example/api/family-route-directions")
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.outputStream.use {
                    it.write(
                        JSONObject().apply {
                            put("fromLat", from.first)
                            put("fromLon", from.second)
                            put("toLat", destLat)
                            put("toLon", destLon)
                        }.toString().toByteArray()
                    )
                }
                // Any status outside 2xx ends the start with false and nothing stored.
                val code = conn.responseCode
                if (code !in 200..299) {
                    conn.disconnect()
                    onDone(false)
                    return@Thread
                }
                val body = conn.inputStream.bufferedReader().readText()
                conn.disconnect()
                // A missing route, polyline, durationSec or distanceM key throws and lands in the
                // outer catch as a failed start.
                val route = JSONObject(body).getJSONObject("route")
                val poly = route.getJSONArray("polyline")
                val durationSec = route.getLong("durationSec")
                val routeDistanceM = route.getDouble("distanceM")
                // When the server gives no arrival time it is derived from the duration, e.g.
                // durationSec 900 gives now plus 900000 ms.
                val arrivalAt = route.optLong("etaArrivalAt", System.currentTimeMillis() + durationSec * 1000)
                val deviceId = prefs.getString("id", "") ?: ""
                val name = prefs.getString("device_name", deviceId) ?: deviceId

                // The new route replaces any earlier one and resets the pending deviation flag;
                // the start time stored here is what later syncs send as startedAt.
                prefs.edit()
                    .putBoolean(KEY_ACTIVE, true)
                    .putString("safety_route_dest_lat", destLat.toString())
                    .putString("safety_route_dest_lon", destLon.toString())
                    .putString("safety_route_dest_label", destLabel)
                    .putString(KEY_POLYLINE, poly.toString())
                    .putBoolean(KEY_DEVIATION_PENDING, false)
                    .putLong(KEY_STARTED_AT, System.currentTimeMillis())
                    .apply()

                // Whole minutes are rounded down with a floor of one, so 150 s shows 2 min and 30
                // s shows 1 min.
                val etaMin = (durationSec / 60).toInt().coerceAtLeast(1)
                val etaFmt = SimpleDateFormat("HH:mm", Locale("ro", "RO")).format(Date(arrivalAt))
                RouteShareChat.post(
                    context,
                    "🛣️ $name a pornit spre $destLabel. Sosire estimată: $etaFmt (~$etaMin min)",
                )
                // The route is stored and announced, so a failed start sync doesn't fail the start:
                // the sync time is cleared instead, and the next tick syncs again.
                try {
                    syncActiveRouteServer(
                        context, deviceId, name, destLabel, destLat, destLon,
                        from, poly, routeDistanceM, etaMin, arrivalAt, "active",
                        "started",
                    )
                    prefs.edit().putLong(KEY_LAST_SYNC_MS, System.currentTimeMillis()).apply()
                } catch (_: Exception) {
                    prefs.edit().remove(KEY_LAST_SYNC_MS).apply()
                }
                onDone(true)
            } catch (e: Exception) {
                onDone(false)
            }
        }.start()
    }

    /**
     * Works from stored state only: an inactive route, unreadable polyline, missing position or
     * unparsable destination makes it return without doing anything.
     */
    fun tick(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (!prefs.getBoolean(KEY_ACTIVE, false)) return
        val polyJson = prefs.getString(KEY_POLYLINE, "") ?: ""
        val poly = loadPolyline(polyJson) ?: return
        val pos = LastKnownPositionStore.readLatLon(context) ?: return
        val destLat = prefs.getString("safety_route_dest_lat", "")?.toDoubleOrNull() ?: return
        val destLon = prefs.getString("safety_route_dest_lon", "")?.toDoubleOrNull() ?: return
        val label = prefs.getString("safety_route_dest_label", "") ?: ""
        val deviceId = prefs.getString("id", "") ?: return
        val name = prefs.getString("device_name", deviceId) ?: deviceId

        // Arrival within 100 m wins over the deviation check. It announces, reports status arrived
        // (so active is false on the server), clears the local route state and deletes the server
        // record.
        if (distanceM(pos.first, pos.second, destLat, destLon) < 100) {
            RouteShareChat.post(context, "✅ $name a ajuns la $label")
            syncActiveRouteServer(context, deviceId, name, label, destLat, destLon, pos, poly,
                distanceM(pos.first, pos.second, destLat, destLon), 0,
                System.currentTimeMillis(), "arrived", "arrived")
            prefs.edit().putBoolean(KEY_ACTIVE, false)
                .remove(KEY_POLYLINE)
                .putBoolean(KEY_DEVIATION_PENDING, false)
                .apply()
            clearActiveRouteServer(context)
            return
        }

        // A polyline of fewer than two points yields Double.MAX_VALUE, which always exceeds the
        // threshold.
        val devM = distanceToPolylineM(pos.first, pos.second, poly)
        val thresh = defaultThresholdM(context)
        // The pending flag makes one excursion open the deviation screen once. With the 180 m
        // default, 250 m off opens it, 260 m on the next tick does nothing, and coming back to 50
        // m clears the flag so a later excursion opens it again.
        if (devM > thresh) {
            if (!prefs.getBoolean(KEY_DEVIATION_PENDING, false)) {
                prefs.edit().putBoolean(KEY_DEVIATION_PENDING, true).apply()
                context.startActivity(
                    Intent(context, RouteDeviationActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("dest_label", label),
                )
            }
        } else {
            prefs.edit().putBoolean(KEY_DEVIATION_PENDING, false).apply()
        }

        val now = System.currentTimeMillis()
        val lastSync = prefs.getLong(KEY_LAST_SYNC_MS, 0)
        // Syncs at most every 90 s; a sync time that was never set or was removed reads as 0 and
        // passes at once.
        if (now - lastSync >= 90_000) {
            val speed = prefs.getFloat("last_speed_kmh", 0f)
            // A null estimate becomes 1 min, and the arrival time is now plus that many minutes,
            // e.g. 12 min adds 720000 ms.
            val eta = RouteShareHelper.estimateEtaMin(
                distanceM(pos.first, pos.second, destLat, destLon), speed,
            ) ?: 1
            syncActiveRouteServer(
                context, deviceId, name, label, destLat, destLon, pos, poly,
                distanceM(pos.first, pos.second, destLat, destLon), eta,
                now + eta * 60_000L, "active",
            )
            prefs.edit().putLong(KEY_LAST_SYNC_MS, now).apply()
        }
    }

    /**
     * Does nothing when no route is active. The destination keys stay stored, but tick ignores
     * them until a new start sets the flag. The stop is logged with the reason, which may be null.
     */
    fun cancelPlannedRoute(context: Context, reason: String? = null) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (!prefs.getBoolean(KEY_ACTIVE, false)) return
        prefs.edit()
            .putBoolean(KEY_ACTIVE, false)
            .remove(KEY_POLYLINE)
            .putBoolean(KEY_DEVIATION_PENDING, false)
            .apply()
        clearActiveRouteServer(context)
        SafetyEventLogger.log(context, "route_planned_stop", reason)
    }

    /**
     * Clearing the flag first stops a later onDeviationTimeout from reporting the same deviation.
     */
    fun confirmDivertOk(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putBoolean(KEY_DEVIATION_PENDING, false).apply()
        val deviceId = prefs.getString("id", "") ?: return
        val name = prefs.getString("device_name", deviceId) ?: deviceId
        val label = prefs.getString("safety_route_dest_label", "") ?: ""
        notifyServer(context, deviceId, name, label, "diverted_ok", null, null)
    }

    /**
     * Raises SOS with an empty callback and then reports the deviation, without checking the
     * pending flag.
     */
    fun confirmDeviationSos(context: Context) {
        SosManager(context).triggerSos({ })
        notifyServerDeviation(context)
    }

    /**
     * Reports only while the deviation is still pending, that is, not yet answered by
     * confirmDivertOk nor cleared by tick after a return to the route.
     */
    fun onDeviationTimeout(context: Context) {
        if (!PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_DEVIATION_PENDING, false)) return
        notifyServerDeviation(context)
    }

    private fun notifyServerDeviation(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val deviceId = prefs.getString("id", "") ?: return
        val name = prefs.getString("device_name", deviceId) ?: deviceId
        val label = prefs.getString("safety_route_dest_label", "") ?: ""
        // The last known position is sent as the deviation point, or none when it is unknown.
        val pos = LastKnownPositionStore.readLatLon(context)
        notifyServer(context, deviceId, name, label, "deviation", pos?.first, pos?.second)
    }

    /**
     * Runs on its own thread; a missing destination ends it silently, with no server call and no
     * SMS.
     */
    private fun notifyServer(
        context: Context,
        deviceId: String,
        name: String,
        label: String,
        notifyType: String,
        devLat: Double?,
        devLon: Double?,
    ) {
        Thread {
            try {
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                val destLat = prefs.getString("safety_route_dest_lat", "")?.toDoubleOrNull() ?: return@Thread
                val destLon = prefs.getString("safety_route_dest_lon", "")?.toDoubleOrNull() ?: return@Thread
                // An empty polyline is sent when none is stored, e.g. after arrival or cancel
                // removed it.
                val poly = loadPolyline(prefs.getString(KEY_POLYLINE, "") ?: "") ?: JSONArray()
                // Only diverted_ok keeps its own status; any other notify type is sent as
                // deviation_alert, with distance and ETA left out.
                syncActiveRouteServer(
                    context, deviceId, name, label, destLat, destLon,
                    LastKnownPositionStore.readLatLon(context), poly, null, null,
                    System.currentTimeMillis(), if (notifyType == "diverted_ok") "diverted_ok" else "deviation_alert",
                    notifyType, devLat, devLon,
                )
            } catch (_: Exception) {
                // Without the server the deviation alert still reaches the emergency contacts, by
                // SMS, except in SOS test mode.
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                if (notifyType == "deviation" && !prefs.getBoolean(SafetyPreferences.KEY_SOS_TEST_MODE, false)) {
                    SmsSender.sendToMany(
                        context, ContactsManager.getSosRecipients(context).map { it.phone },
                        "⚠️ $name s-a abătut de la traseul spre $label.",
                    )
                }
            }
        }.start()
    }

    /**
     * Blocks the calling thread and lets network errors propagate, so each caller decides what to
     * do: startPlannedRoute catches them, and notifyServer falls back to SMS. The body carries the
     * current position when known, the threshold and the polyline, and active is true only for
     * status active.
     */
    private fun syncActiveRouteServer(
        context: Context,
        deviceId: String,
        name: String,
        label: String,
        destLat: Double,
        destLon: Double,
        origin: Pair<Double, Double>?,
        poly: JSONArray,
        distanceM: Double?,
        etaMin: Int?,
        etaAt: Long,
        status: String,
        notifyType: String? = null,
        deviationLat: Double? = null,
        deviationLon: Double? = null,
    ) {
        val pos = LastKnownPositionStore.readLatLon(context)
        val body = JSONObject().apply {
            put("deviceId", deviceId)
            put("deviceName", name)
            put("destLabel", label)
            put("destLat", destLat)
            put("destLon", destLon)
            if (origin != null) {
                put("originLat", origin.first)
                put("originLon", origin.second)
            }
            if (pos != null) {
                put("currentLat", pos.first)
                put("currentLon", pos.second)
            }
            if (distanceM != null) put("distanceM", distanceM)
            if (etaMin != null) put("etaMin", etaMin)
            put("etaArrivalAt", etaAt)
            put("deviationThresholdM", defaultThresholdM(context))
            put("status", status)
            put("active", status == "active")
            put("polyline", poly)
            // startedAt falls back to the current time when no start was stored.
            put("startedAt", PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_STARTED_AT, System.currentTimeMillis()))
            if (notifyType != null) put("notifyType", notifyType)
            if (deviationLat != null) put("deviationLat", deviationLat)
            if (deviationLon != null) put("deviationLon", deviationLon)
        }
        val conn = FamilyApi.openConn("https://fleet.example/api/family-active-route")
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            // Opening the response stream completes the request. Under HttpURLConnection an error
            // status makes it throw, and the connection is released either way.
            conn.inputStream.close()
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Sends a DELETE for this device on its own thread, with the id URL-encoded into the query,
     * and drops any failure.
     */
    private fun clearActiveRouteServer(context: Context) {
        val deviceId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("id", "") ?: return
        Thread {
            try {
                val conn = FamilyApi.openConn(
                    "https://fleet.example/api/family-active-route?deviceId=" +
                        URLEncoder.encode(deviceId, "UTF-8")
                )
                conn.requestMethod = "DELETE"
                conn.inputStream.close()
                conn.disconnect()
            } catch (_: Exception) { }
        }.start()
    }

    /**
     * Blank or unparsable text gives null, which makes tick return early.
     */
    private fun loadPolyline(json: String): JSONArray? {
        if (json.isBlank()) return null
        return try {
            JSONArray(json)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns the smallest distance from the point to the segment between any two consecutive
     * points, each point read from its lat and lon fields.
     */
    fun distanceToPolylineM(lat: Double, lon: Double, poly: JSONArray): Double {
        if (poly.length() < 2) return Double.MAX_VALUE
        var min = Double.MAX_VALUE
        for (i in 0 until poly.length() - 1) {
            val a = poly.getJSONObject(i)
            val b = poly.getJSONObject(i + 1)
            val d = pointToSegmentM(
                lat, lon,
                a.getDouble("lat"), a.getDouble("lon"),
                b.getDouble("lat"), b.getDouble("lon"),
            )
            min = minOf(min, d)
        }
        return min
    }

    // Projects the point onto the segment in a local equirectangular plane, then measures the real distance.
    private fun pointToSegmentM(
        lat: Double, lon: Double,
        lat1: Double, lon1: Double,
        lat2: Double, lon2: Double,
    ): Double {
        // Longitudes are scaled by the cosine of the segment's mean latitude so that degree
        // offsets on both axes are comparable near the segment.
        val meanLat = (lat1 + lat2) / 2
        val cosL = cos(Math.toRadians(meanLat))
        val px = lon * cosL
        val py = lat
        val ax = lon1 * cosL
        val ay = lat1
        val bx = lon2 * cosL
        val by = lat2
        val abx = bx - ax
        val aby = by - ay
        val apx = px - ax
        val apy = py - ay
        val abLen2 = abx * abx + aby * aby
        // A segment shorter than about 1e-6 degrees is treated as a single point.
        if (abLen2 < 1e-12) return distanceM(lat, lon, lat1, lon1)
        // t is the projection along A to B. Clamping it to 0..1 measures to the nearer endpoint
        // when the projection falls outside, e.g. t = -0.3 becomes 0 and measures to A.
        var t = (apx * abx + apy * aby) / abLen2
        t = t.coerceIn(0.0, 1.0)
        val projLat = lat1 + t * (lat2 - lat1)
        // Dividing by the same cosine turns the projected x back into a longitude.
        val projLon = (ax + abx * t) / cosL
        return distanceM(lat, lon, projLat, projLon)
    }

    // Haversine distance in meters.
    private fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Mean Earth radius in meters; the atan2 form stays stable for very small and
        // near-antipodal separations.
        val r = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
        return r * 2 * atan2(sqrt(a), sqrt(1 - a))
    }
}
