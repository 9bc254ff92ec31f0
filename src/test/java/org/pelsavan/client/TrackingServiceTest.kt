package org.pelsavan.client

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import android.widget.ImageView
import android.widget.TextView

import androidx.preference.PreferenceManager

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class TrackingServiceTest : ServerTest() {

    private val app: Application by lazy { RuntimeEnvironment.getApplication() }
    private val prefs by lazy { PreferenceManager.getDefaultSharedPreferences(app) }
    private var service: ServiceController<TrackingService>? = null

    @After
    fun destroyService() {
        service?.destroy()
    }

    /** Tracking switched on as TrackingFragment leaves it, then the service started. */
    private fun startTracking() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        prefs.edit().putBoolean("status", true).putString("id", "dev-42")
            .putString("url", "https://gps.server.example/osmand").commit()
        service = Robolectric.buildService(TrackingService::class.java).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The n-th GPS fix, n × 10 min after the first so the 300 s request lets it through. */
    private fun fix(lat: Double, lon: Double, n: Int) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() + n * 600_000_000_000L
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun fixIsReportedToServerAndSavedWithBatteryLevel() {
        shadowOf(app.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42)
        startTracking()
        fix(44.4268, 26.1025, 1)
        waitUntil("position report") { server.positions.any { it.deviceId == "dev-42" } }
        val position = server.positions.single { it.deviceId == "dev-42" }
        assertEquals(44.4268, position.lat, 1e-9)
        assertEquals(26.1025, position.lon, 1e-9)
        assertEquals(42.0, position.battery!!, 0.0)
        assertEquals(44.4268 to 26.1025, LastKnownPositionStore.readLatLon(app))
        assertEquals(42, prefs.getInt("last_battery", -1))
        // The service's log as btn_view_status shows it, newest line first.
        waitUntil("status log") {
            val log = Robolectric.buildActivity(StatusActivity::class.java).setup().get()
                .findViewById<TextView>(R.id.tv_status_log).text.toString()
            log.indexOf("Poziție trimisă") in 0 until log.indexOf("Serviciu pornit")
        }
    }

    @Test
    fun arrivalInZoneNotifiesAndTextsEmergencyNumberButSendsNoSmsDuringGrace() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS)
        prefs.edit().putString("emergency_number", "0722111222").putString("device_name", "Ana").commit()
        GeofenceZoneManager.addZone(app, GeofenceZone("school", "Școala", "🏫", 44.45, 26.05, 200))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun arrivals() = notifications.allNotifications.count {
            it.extras.getCharSequence(Notification.EXTRA_TEXT) == "🏫 Ana a ajuns la Școala"
        }
        startTracking()
        fix(44.50, 26.05, 1)
        fix(44.45, 26.05, 2)
        assertEquals(1, arrivals())
        assertEquals("0722111222", lastSms()!!.destinationAddress)
        assertEquals(listOf("🏫 Ana a ajuns la Școala"), lastSms()!!.parts)

        // After an update the SMS waits for the grace period; the notification does not.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        clearSms()
        AppSmsGuard.onAppStart(app)
        fix(44.50, 26.05, 3)
        fix(44.45, 26.05, 4)
        assertEquals(1, arrivals())
        assertNull(lastSms())
    }

    @Test
    fun serviceStopsItselfWhenTrackingIsOff() {
        prefs.edit().putBoolean("status", false).commit()
        service = Robolectric.buildService(TrackingService::class.java).create().startCommand(0, 1)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }

    @Test
    fun watchdogStartsServiceAndReschedulesOnlyWhileTrackingIsOn() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        prefs.edit().putBoolean("status", true).commit()
        WatchdogReceiver().onReceive(app, Intent(app, WatchdogReceiver::class.java))
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        assertNotNull(alarms.nextScheduledAlarm?.alarmClockInfo)

        prefs.edit().putBoolean("status", false).commit()
        WatchdogReceiver().onReceive(app, Intent(app, WatchdogReceiver::class.java))
        assertNull(shadowOf(app).nextStartedService)
        assertNull(alarms.nextScheduledAlarm)
    }

    @Test
    fun widgetShowsStartIconWhileServiceRunsAndStopIconAfter() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widgetId = widgets.createWidget(StatusWidget::class.java, R.layout.status_widget)
        fun icon() = shadowOf(widgets.getViewFor(widgetId).findViewById<ImageView>(R.id.image_enabled).drawable)
            .createdFromResId
        startTracking()
        assertEquals(R.mipmap.ic_start, icon())
        service!!.destroy()
        service = null
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.mipmap.ic_stop, icon())
    }
}
