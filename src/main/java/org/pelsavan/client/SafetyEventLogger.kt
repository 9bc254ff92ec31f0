/*
 * Sends one safety event as a JSON POST on a new background thread, so callers never block and
 * never see network errors. The device id and display name come from default preferences, and the
 * name falls back to the id. Failures are only logged.
 */
package org.pelsavan.client

import android.content.Context
import android.util.Log
import androidx.preference.PreferenceManager
import org.json.JSONObject
import java.net.URLEncoder

object SafetyEventLogger {
    fun log(context: Context, type: String, detail: String?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val deviceId = prefs.getString("id", "") ?: return
        val name = prefs.getString("device_name", deviceId) ?: deviceId
        Thread {
            try {
                val d = URLEncoder.encode(detail ?: "", "UTF-8")
                val t = URLEncoder.encode(type, "UTF-8")
                val conn = FamilyApi.openConn("https://family-safety.example/api/family-safety-events")
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                // The id and name are escaped with JSONObject.quote. The type and detail are
                // URL-encoded before being placed between quotes, so a detail "a b" is sent as
                // "a+b".
                val body = "{\"deviceId\":${JSONObject.quote(deviceId)},\"deviceName\":${JSONObject.quote(name)},\"type\":\"$t\",\"detail\":\"$d\"}"
                try {
                    conn.outputStream.use { it.write(body.toByteArray()) }
                    // Opening the response completes the request. An error status throws, and
                    // the connection is released either way.
                    conn.inputStream.close()
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                Log.w("SafetyEvent", "Log e\u0219uat: ${e.message}")
            }
        }.start()
    }
}
