package org.pelsavan.client

import android.app.Notification
import android.app.NotificationManager

import androidx.preference.PreferenceManager

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The safety checks that run on each location tick, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SafetyHelpersTest : ServerTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    private val notifications get() = app.getSystemService(NotificationManager::class.java)

    @Before
    fun identity() {
        prefs.edit().putString("id", "me").putString("device_name", "Ana").commit()
    }

    @Test
    fun silentMemberPastTheSetMinutesIsReportedOnce() {
        prefs.edit().putBoolean("safety_connection_alert_enabled", true)
            .putInt("safety_connection_alert_min", 30).commit()
        report("other", 44.40, 26.10, ageSec = 45 * 60)
        report("recent", 44.40, 26.10, ageSec = 20 * 60)
        ConnectionLossHelper.evaluateFamilyMembers(app)
        val alerts = posted("Conexiune pierdută")
        assertEquals(1, alerts.size)
        assertTrue(alerts[0], alerts[0].startsWith("other "))

        notifications.cancelAll()
        ConnectionLossHelper.evaluateFamilyMembers(app)
        assertEquals(emptyList<String>(), posted("Conexiune pierdută"))
    }

    @Test
    fun memberComingWithinTheRadiusIsReportedOnce() {
        prefs.edit().putBoolean("safety_proximity_enabled", true).commit()
        LastKnownPositionStore.save(app, 44.40, 26.10, 0f)
        report("other", 44.42, 26.10, ageSec = 120)
        ProximityAlertHelper.evaluate(app)
        assertEquals(emptyList<String>(), posted("Membru în apropiere"))

        report("other", 44.402, 26.10, ageSec = 60)
        ProximityAlertHelper.evaluate(app)
        assertEquals(1, posted("Membru în apropiere").size)
        notifications.cancelAll()
        ProximityAlertHelper.evaluate(app)
        assertEquals(emptyList<String>(), posted("Membru în apropiere"))
    }

    @Test
    fun stormCodeLogsAWeatherEventAndFairWeatherNone() {
        prefs.edit().putBoolean("safety_weather_alerts", true).commit()
        server.weatherCode = 3
        runAndJoin { WeatherAlertHelper.fetchIfEnabled(app) }
        server.weatherCode = 95
        WeatherAlertHelper.fetchIfEnabled(app)
        waitUntil("storm event") { events("weather_storm").isNotEmpty() }
        assertEquals(listOf("code=95"), events("weather_storm").map { it.getString("detail") })
    }

    @Test
    fun dailyReportIsEmittedOnceADay() {
        prefs.edit().putBoolean("safety_report_daily", true).commit()
        SafetyReportHelper.tick(app)
        waitUntil("daily report") { events("daily_report").isNotEmpty() }
        runAndJoin { SafetyReportHelper.tick(app) }
        assertEquals(1, events("daily_report").size)
        assertTrue(events("daily_report")[0].getString("detail").startsWith("Raport "))
    }

    @Test
    fun etaRoundsUpAndIsUnknownWhenStanding() {
        assertEquals(3, RouteShareHelper.estimateEtaMin(1500.0, 30f))
        assertEquals(4, RouteShareHelper.estimateEtaMin(1600.0, 30f))
        assertNull(RouteShareHelper.estimateEtaMin(1500.0, 0.5f))
    }

    /** A position of another member, reported to the stand-in as its tracker would. */
    private fun report(id: String, lat: Double, lon: Double, ageSec: Long) {
        val seconds = System.currentTimeMillis() / 1000 - ageSec
        val conn = URL("${server.url}/osmand?id=$id&timestamp=$seconds&lat=$lat&lon=$lon").openConnection() as HttpURLConnection
        assertEquals(200, conn.responseCode)
        conn.disconnect()
    }

    /** The texts of the notifications now shown with this title. */
    private fun posted(title: String): List<String> =
        shadowOf(notifications).allNotifications
            .filter { it.extras.getString(Notification.EXTRA_TITLE) == title }
            .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    private fun events(type: String): List<JSONObject> = server.events.filter { it.optString("type") == type }

    /** Runs block, then waits for the worker threads it started, and those they started, to end. */
    private fun runAndJoin(block: () -> Unit) {
        val before = Thread.getAllStackTraces().keys
        block()
        val end = System.nanoTime() + 10_000_000_000L
        while (System.nanoTime() < end) {
            val running = Thread.getAllStackTraces().keys.filter { it !in before && it.name.startsWith("Thread-") }
            if (running.isEmpty()) return
            running.forEach { it.join(1_000) }
        }
        throw AssertionError("worker threads still running")
    }
}
