package org.pelsavan.client

import android.content.Context
import androidx.preference.PreferenceManager
import org.json.JSONArray
import org.json.JSONObject

/** Marchează mesajele chat ca citite pe server. */
object FamilyChatReadMarker {

    fun markMessageIds(context: Context, messageIds: List<String>) {
        if (messageIds.isEmpty()) return
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val deviceId = prefs.getString("id", null) ?: return
        val displayName = MemberProfileManager.displayName(
            context,
            deviceId,
            prefs.getString("device_name", deviceId) ?: deviceId,
        )
        Thread {
            try {
                val conn = FamilyApi.openConn("https://family-api.example/api/family-chat/read").apply {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
                val body = JSONObject().apply {
                    put("readerDeviceId", deviceId)
                    put("readerDisplayName", displayName)
                    put("messageIds", JSONArray(messageIds))
                }
                conn.outputStream.use { os ->
                    os.write(body.toString().toByteArray(Charsets.UTF_8))
                }
                val code = conn.responseCode
                if (code in 200..299) conn.inputStream.close()
                conn.disconnect()
            } catch (_: Exception) {
            }
        }.start()
    }

    fun markUpToTimestamp(context: Context, upToTimestamp: Long) {
        if (upToTimestamp <= 0L) return
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val deviceId = prefs.getString("id", null) ?: return
        val displayName = MemberProfileManager.displayName(
            context,
            deviceId,
            prefs.getString("device_name", deviceId) ?: deviceId,
        )
        Thread {
            try {
                val conn = FamilyApi.openConn("https://family-api.example/api/family-chat/read").apply {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
                val body = JSONObject().apply {
                    put("readerDeviceId", deviceId)
                    put("readerDisplayName", displayName)
                    put("upToTimestamp", upToTimestamp)
                }
                conn.outputStream.use { os ->
                    os.write(body.toString().toByteArray(Charsets.UTF_8))
                }
                val code = conn.responseCode
                if (code in 200..299) conn.inputStream.close()
                conn.disconnect()
            } catch (_: Exception) {
            }
        }.start()
    }
}
