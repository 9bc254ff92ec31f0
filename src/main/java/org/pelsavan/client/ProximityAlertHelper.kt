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
        val myId = prefs.getString("id", "") ?: ""
        val members = FamilyApi.fetchFamilyMembers() ?: return
        val near = prefs.getStringSet(KEY_NEAR_IDS, emptySet()).orEmpty().toMutableSet()
        for (i in 0 until members.length()) {
            val m = members.getJSONObject(i)
            val id = m.optString("uniqueId")
            if (id.isBlank() || id == myId || !m.has("lat") || !m.has("lon")) continue
            val distance = GeofenceZoneManager.distanceMeters(me.first, me.second, m.getDouble("lat"), m.getDouble("lon"))
            if (distance > radius) {
                near.remove(id)
                continue
            }
            if (!near.add(id)) continue
            val name = MemberProfileManager.displayName(context, id, m.optString("name", id))
            FamilyPollingManager.showAlert(
                context, 7400 + (id.hashCode() and 0xff), "Membru în apropiere",
                "$name este la ${distance.toInt()} m de tine."
            )
        }
        prefs.edit().putStringSet(KEY_NEAR_IDS, near).apply()
    }
}
