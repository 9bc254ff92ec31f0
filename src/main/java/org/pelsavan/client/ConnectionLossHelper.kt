package org.pelsavan.client

import android.content.Context

import androidx.preference.PreferenceManager

/**
 * Alertă când un alt membru al familiei nu a mai trimis locația de un număr de minute.
 */
object ConnectionLossHelper {

    /** Members already reported as lost. A member leaves the set once it reports again. */
    private const val KEY_LOST_IDS = "connection_lost_ids"

    fun evaluateFamilyMembers(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (!prefs.getBoolean(SafetyPreferences.KEY_CONNECTION_ALERT_ENABLED, false)) return
        val minutes = prefs.getInt(SafetyPreferences.KEY_CONNECTION_ALERT_MIN, 15)
        val myId = prefs.getString("id", "") ?: ""
        // A server that does not answer ends this check only, not the other location-tick helpers.
        val members = FamilyApi.fetchFamilyMembers() ?: return
        val lost = prefs.getStringSet(KEY_LOST_IDS, emptySet()).orEmpty().toMutableSet()
        val now = System.currentTimeMillis()
        for (i in 0 until members.length()) {
            val m = members.getJSONObject(i)
            val id = m.optString("uniqueId")
            if (id.isBlank() || id == myId) continue
            val seen = FamilyDateTime.parseToMillis(m.optString("lastUpdate"))
            if (seen <= 0L || now - seen < minutes * 60_000L) {
                lost.remove(id)
                continue
            }
            if (!lost.add(id)) continue
            val name = MemberProfileManager.displayName(context, id, m.optString("name", id))
            FamilyPollingManager.showAlert(
                context, 7100 + (id.hashCode() and 0xff), "Conexiune pierdută",
                "$name nu a mai trimis locația de peste $minutes minute."
            )
            SafetyEventLogger.log(context, "connection_lost", id)
        }
        prefs.edit().putStringSet(KEY_LOST_IDS, lost).apply()
    }
}
