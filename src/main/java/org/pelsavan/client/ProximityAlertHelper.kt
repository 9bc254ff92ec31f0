package org.pelsavan.client

import android.content.Context

import androidx.preference.PreferenceManager

/**
 * Alertă când un alt membru al familiei ajunge în raza setată față de acest telefon.
 */
object ProximityAlertHelper {

    /** Members now inside the radius. A member is notified again only after it has left. */
    private const val KEY_NEAR_IDS = "proximity_near_ids"

    fun evaluate(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (!prefs.getBoolean(SafetyPreferences.KEY_PROXIMITY_ENABLED, false)) return
        val me = LastKnownPositionStore.readLatLon(context) ?: return
        val radius = prefs.getInt(SafetyPreferences.KEY_PROXIMITY_RADIUS_M, 500)
        FamilyPollingManager.alertOncePerMember(context, KEY_NEAR_IDS, 7600, "Membru în apropiere") { member, name ->
            if (!member.has("lat") || !member.has("lon")) return@alertOncePerMember null
            val distance = GeofenceZoneManager.distanceMeters(me.first, me.second, member.getDouble("lat"), member.getDouble("lon"))
            if (distance <= radius) "$name este la ${distance.toInt()} m de tine." else null
        }
    }
}
