package org.pelsavan.client

import android.Manifest
import android.app.NotificationManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper

import androidx.preference.PreferenceManager

import java.time.Duration

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class SafetyMonitorsTest : ServerTest() {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        prefs.edit().putString("id", "dev1").putString("device_name", "Ana")
            .putString("emergency_number", "0722123456").commit()
    }

    private var tracking: ServiceController<TrackingService>? = null

    @After
    fun stopTracking() {
        tracking?.destroy()
    }

    @Test
    fun accidentSwitchedOnWhileTrackingRunsCountsDownToSosButInTestModeOnlyLogs() {
        prefs.edit().putInt("safety_accident_sensitivity", 3)
            .putInt("safety_accident_countdown_sec", 10).putBoolean("safety_sos_test_mode", true).commit()
        val sensorManager = shadowOf(app.getSystemService(SensorManager::class.java))
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensorManager.addSensor(sensor)
        prefs.edit().putBoolean("status", true).commit()
        tracking = Robolectric.buildService(TrackingService::class.java).create().startCommand(0, 1)
        // Turned on from the Settings tab while the service runs.
        prefs.edit().putBoolean("safety_accident_enabled", true).commit()
        // 15.8 m/s²: above the high-sensitivity threshold (15), below the default one (20).
        val impact = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(0f, 9f, 13f)).build()

        sensorManager.sendSensorEventToListeners(impact)
        idleFor(10)
        waitUntil("test-mode detection") {
            server.events.any { it.getString("type") == "accident_detected" && it.getString("detail") == "test" }
        }
        assertFalse(SosManager(app).isSosActive)
        assertNull(lastSms())

        prefs.edit().putBoolean("safety_sos_test_mode", false).commit()
        // Two readings of one impact in a single batch start one countdown, which turning the
        // detector off ends.
        repeat(2) { sensorManager.sendSensorEventToListeners(impact) }
        idleFor(1)
        prefs.edit().putBoolean("safety_accident_enabled", false).commit()
        idleFor(15)
        assertFalse(SosManager(app).isSosActive)
        prefs.edit().putBoolean("safety_accident_enabled", true).commit()

        sensorManager.sendSensorEventToListeners(impact)
        idleFor(9)
        assertFalse(SosManager(app).isSosActive)
        idleFor(1)
        assertTrue(SosManager(app).isSosActive)
        assertEquals("0722123456", lastSms()!!.destinationAddress)
        waitUntil("sos event") { server.events.any { it.getString("type") == "sos" } }
    }

    @Test
    fun inactivityPromptTapConfirmsAndUnansweredPromptEscalatesBySmsOnce() {
        val now = System.currentTimeMillis()
        prefs.edit().putBoolean("safety_inactivity_enabled", true).putInt("safety_inactivity_minutes", 30)
            .putLong("safety_last_motion_ts", now - 31 * 60_000L).commit()
        InactivityMonitor(app).start()

        idleFor(60)
        val prompt = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(8801)!!
        assertEquals("family_checkin", prompt.channelId)
        assertNull(lastSms())
        prompt.contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prefs.getLong("safety_last_motion_ts", 0L) >= now)

        prefs.edit().putLong("safety_last_motion_ts", now - 61 * 60_000L).commit()
        idleFor(60)
        assertEquals("0722123456", lastSms()!!.destinationAddress)
        assertTrue(lastSms()!!.parts.joinToString("").contains("nu a confirmat"))
        clearSms()
        idleFor(60)
        assertNull(lastSms())
    }

    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}
