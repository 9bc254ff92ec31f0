package org.pelsavan.client

import android.content.Context

import androidx.preference.PreferenceManager

import org.json.JSONObject

/**
 * Check-in: anunță familia, în chat și opțional prin SMS, că ai ajuns undeva.
 */
object CheckinManager {

    data class CheckinLocation(
        val id: String,
        val label: String,
        val emoji: String,
        val sms: Boolean
    )

    val DEFAULT_LOCATIONS = listOf(
        CheckinLocation("home", "Acasă", "🏠", true),
        CheckinLocation("school", "La școală", "🏫", false),
        CheckinLocation("work", "La serviciu", "🏢", false),
        CheckinLocation("ok", "Sunt bine", "✅", true)
    )

    /**
     * The chat post runs on a new thread, and onSuccess or onError is called on that thread.
     */
    fun sendCheckin(
        context: Context,
        location: CheckinLocation,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val deviceId = prefs.getString("id", "") ?: ""
        val senderName = MemberProfileManager.displayName(
            context, deviceId, prefs.getString("device_name", deviceId) ?: deviceId
        )
        val text = "${location.emoji} Check-in: ${location.label}"
        if (location.sms) {
            SmsSender.sendToMany(context, ContactsManager.getSosRecipients(context).map { it.phone }, "$senderName: $text")
        }
        Thread {
            try {
                val conn = FamilyApi.openConn("https://family.example/api/family-chat")
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                val payload = JSONObject().apply {
                    put("senderDeviceId", deviceId)
                    put("senderName", senderName)
                    put("text", text)
                    put("quickType", "checkin")
                }
                conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                conn.disconnect()
                if (code in 200..299) onSuccess() else onError("server $code")
            } catch (e: Exception) {
                onError(e.message ?: "rețea indisponibilă")
            }
        }.start()
    }
}
