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
        val now = System.currentTimeMillis()
        FamilyPollingManager.alertOncePerMember(context, KEY_LOST_IDS, 7300, "Conexiune pierdută") { member, name ->
            val seen = FamilyDateTime.parseToMillis(member.optString("lastUpdate"))
            if (seen > 0L && now - seen >= minutes * 60_000L) "$name nu a mai trimis locația de peste $minutes minute." else null
        }.forEach { SafetyEventLogger.log(context, "connection_lost", it) }
    }
}
