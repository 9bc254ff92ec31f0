package org.pelsavan.client

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.preference.PreferenceManager
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

object GoogleFamilyFcmRegistrar {

    private const val TAG = "FamilyFcm"

    fun registerIfNeeded(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val deviceId = prefs.getString("id", "")
        if (deviceId.isNullOrBlank()) return
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            if (token.isNullOrBlank()) return@addOnSuccessListener
            val sent = prefs.getString("fcm_token_sent", "").orEmpty()
            if (token == sent) return@addOnSuccessListener
            Thread {
                sendToken(prefs, token, deviceId)
            }.start()
        }
    }

    private fun sendToken(prefs: SharedPreferences, token: String, deviceId: String) {
        try {
            val conn = FamilyApi.openConn("https://family-server.example/api/family-push-token")
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            val body = JSONObject().apply {
                put("deviceId", deviceId)
                put("fcmToken", token)
                put("platform", "android")
            }
            conn.outputStream.use { os ->
                os.write(body.toString().toByteArray(Charsets.UTF_8))
            }
            val code = conn.responseCode
            if (code in 200..299) {
                prefs.edit().putString("fcm_token_sent", token).apply()
                Log.i(TAG, "FCM token înregistrat pe server")
            }
            conn.disconnect()
        } catch (e: Exception) {
            Log.w(TAG, "FCM register: ${e.message}")
        }
    }
}
