package org.pelsavan.client

import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceManager

import org.json.JSONObject

/**
 * Canalele de notificare ale aplicației și alertele de siguranță postate pe ele.
 */
object FamilyPollingManager {

    private const val CHANNEL_SAFETY = "safety_alerts"

    /** Creating a channel that exists only updates its name, so repeated calls are harmless. */
    fun createNotificationChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        listOf(
            ApiModelHelper.createNotificationChannel("family_checkin", "Ești bine?", NotificationManager.IMPORTANCE_HIGH),
            ApiModelHelper.createNotificationChannel("checkin", "Check-in", NotificationManager.IMPORTANCE_DEFAULT),
            ApiModelHelper.createNotificationChannel(CHANNEL_SAFETY, "Alerte siguranță", NotificationManager.IMPORTANCE_HIGH)
        ).forEach { nm.createNotificationChannel(it) }
    }

    /** Geofence, connection-loss and proximity alerts. A new alert with the same id replaces the old one. */
    fun showAlert(context: Context, id: Int, title: String, text: String) {
        createNotificationChannels(context)
        val notification = NotificationCompat.Builder(context, CHANNEL_SAFETY)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (_: SecurityException) {
        }
    }

    /**
     * Checks each other member that the family server lists. alertText gives the alert for a
     * member, or null when there is none; a member is alerted once, and again only after a check
     * without an alert. The alerted ids are kept under stateKey. Returns the ids alerted now.
     */
    fun alertOncePerMember(
        context: Context,
        stateKey: String,
        idBase: Int,
        title: String,
        alertText: (member: JSONObject, name: String) -> String?
    ): List<String> {
        // A server that does not answer ends this check only, not the other location-tick helpers.
        val members = FamilyApi.fetchFamilyMembers() ?: return emptyList()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val myId = prefs.getString("id", "") ?: ""
        val alerted = prefs.getStringSet(stateKey, emptySet()).orEmpty().toMutableSet()
        val alertedNow = ArrayList<String>()
        for (i in 0 until members.length()) {
            val member = members.getJSONObject(i)
            val id = member.optString("uniqueId")
            if (id.isBlank() || id == myId) continue
            val text = alertText(member, MemberProfileManager.displayName(context, id, member.optString("name", id)))
            if (text == null) {
                alerted.remove(id)
            } else if (alerted.add(id)) {
                showAlert(context, idBase + (id.hashCode() and 0xff), title, text)
                alertedNow.add(id)
            }
        }
        prefs.edit().putStringSet(stateKey, alerted).apply()
        return alertedNow
    }
}
