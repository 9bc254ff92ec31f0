/*
 * Posts a text message to the family chat as this device. It is fire-and-forget on a background
 * thread, with no result or error reported back.
 */
package org.pelsavan.client

import android.content.Context
import androidx.preference.PreferenceManager
import org.json.JSONObject

object RouteShareChat {

    fun post(context: Context, text: String) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Without a stored device id nothing is sent and the call returns silently.
        val deviceId = prefs.getString("id", null) ?: return
        // The sender name is resolved on the calling thread, with the stored device name, or else
        // the id, passed as the fallback.
        val senderName = MemberProfileManager.displayName(
            context, deviceId, prefs.getString("device_name", deviceId) ?: deviceId
        )
        Thread {
            try {
                val baseUrl = "https://family.example/api/family-chat"
                val conn = FamilyApi.openConn(baseUrl)
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                val payload = JSONObject().apply {
                    put("senderDeviceId", deviceId)
                    put("senderName", senderName)
                    put("text", text)
                    // Marks the message with a route quick type alongside the free text.
                    put("quickType", "route")
                }
                conn.outputStream.use { os ->
                    os.write(payload.toString().toByteArray(Charsets.UTF_8))
                }
                val code = conn.responseCode
                if (code in 200..299) {
                    conn.inputStream.close()
                }
                conn.disconnect()
            } catch (_: Exception) { }
        }.start()
    }
}
