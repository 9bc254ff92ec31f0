/*
 * Checks the current weather for the last stored position when the weather alerts preference is
 * on, and logs a storm event for a weather code of 95 or above. The request and parsing run on a
 * new background thread, where any error is only logged.
 */
package org.pelsavan.client

import android.content.Context
import android.util.Log

import androidx.preference.PreferenceManager

import org.json.JSONObject

object WeatherAlertHelper {
    fun fetchIfEnabled(context: Context) {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        if (!sp.getBoolean("safety_weather_alerts", false)) return
        Thread {
            try {
                // Missing coordinates fall back to the fixed defaults here.
                val lat = sp.getString("last_lat", "44.4268") ?: "44.4268"
                val lon = sp.getString("last_lon", "26.1025") ?: "26.1025"
                val conn = FamilyApi.openConn("https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon&current=weather_code,wind_speed_10m&timezone=auto")
                val txt = conn.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8)
                val obj = JSONObject(txt).getJSONObject("current")
                // A missing code reads as 0, which is below 95 and so never logs.
                val code = obj.optInt("weather_code", 0)
                if (code >= 95) {
                    SafetyEventLogger.log(context, "weather_storm", "code=$code")
                }
            } catch (e: Exception) {
                Log.w("Weather", e.message ?: "weather")
            }
        }.start()
    }
}
