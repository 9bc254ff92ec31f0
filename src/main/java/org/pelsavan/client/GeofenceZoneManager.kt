package org.pelsavan.client

import android.content.Context
import androidx.preference.PreferenceManager
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object GeofenceZoneManager {

    private const val PREFS_KEY = "geofence_zones"

    fun getZones(context: Context): List<GeofenceZone> {
        val raw = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(PREFS_KEY, "[]") ?: "[]"
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                GeofenceZone(
                    id = o.getString("id"),
                    name = o.getString("name"),
                    emoji = o.optString("emoji", "📍"),
                    lat = o.getDouble("lat"),
                    lon = o.getDouble("lon"),
                    radiusMeters = o.optInt("radius", 200),
                    notifyEnter = o.optBoolean("notifyEnter", true),
                    notifyExit = o.optBoolean("notifyExit", true)
                )
            }
        } catch (e: Exception) { emptyList() }
    }

    fun saveZones(context: Context, zones: List<GeofenceZone>) {
        val arr = JSONArray()
        zones.forEach { zone ->
            arr.put(JSONObject().apply {
                put("id", zone.id); put("name", zone.name); put("emoji", zone.emoji)
                put("lat", zone.lat); put("lon", zone.lon)
                put("radius", zone.radiusMeters)
                put("notifyEnter", zone.notifyEnter); put("notifyExit", zone.notifyExit)
            })
        }
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putString(PREFS_KEY, arr.toString()).apply()
    }

    fun addZone(context: Context, zone: GeofenceZone) =
        saveZones(context, getZones(context).toMutableList().apply { removeAll { it.id == zone.id }; add(zone) })

    fun removeZone(context: Context, id: String) =
        saveZones(context, getZones(context).filter { it.id != id })

    fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val R = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
        return R * 2 * atan2(sqrt(a), sqrt(1 - a))
    }
}
