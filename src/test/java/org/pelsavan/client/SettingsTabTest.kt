package org.pelsavan.client

import android.Manifest
import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreferenceCompat

import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

/** The Settings tab, the screens it opens and the first start, through TabMainActivity. */
@RunWith(RobolectricTestRunner::class)
class SettingsTabTest : ServerTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Test
    fun firstStartOpensOnboardingUntilItIsDone() {
        Robolectric.buildActivity(TabMainActivity::class.java).setup()
        val intent = startedActivities().single { it.component?.className == OnboardingActivity::class.java.name }
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, intent).setup().get()
        onboarding.findViewById<Button>(R.id.btn_onboarding_done).performClick()
        assertTrue(prefs.getBoolean("onboarding_done", false))
        assertTrue(onboarding.isFinishing)

        Robolectric.buildActivity(TabMainActivity::class.java).setup()
        assertTrue(startedActivities().none { it.component?.className == OnboardingActivity::class.java.name })
    }

    @Test
    fun settingsEntriesOpenTheirScreens() {
        val activity = launch().get()
        val screens = mapOf(
            "screen_tracking" to R.id.btn_toggle_tracking,
            "screen_geofence" to R.id.btn_add_zone,
            "screen_safety_extras" to R.id.btn_route_start,
            "screen_screen_time" to R.id.container_stats,
            "screen_permissions" to R.id.container_permissions,
        )
        for ((key, viewId) in screens) {
            activity.open(key)
            waitUntil("views of $key") { activity.findViewById<View>(viewId) != null }
        }
    }

    @Test
    fun accidentSettingsArmTheDetectorAtTheChosenSensitivity() {
        val settings = launch().get().settings()
        settings.findPreference<SwitchPreferenceCompat>("safety_accident_enabled")!!.performClick()
        val sensitivity = settings.findPreference<SeekBarPreference>("safety_accident_sensitivity")!!
        if (sensitivity.callChangeListener(3)) sensitivity.value = 3
        assertTrue(prefs.getBoolean("safety_accident_enabled", false))
        assertEquals(3, prefs.getInt("safety_accident_sensitivity", 0))

        val sensors = app.getSystemService(SensorManager::class.java)
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION)
        shadowOf(sensors).addSensor(sensor)
        AccidentDetector(app).start()
        // 17 m/s² is above the high-sensitivity threshold (15) and below the default one (20).
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(0f, 0f, 17f))
                .setTimestamp(1L).build()
        )
        assertFalse(SosManager(app).isSosActive)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertTrue(SosManager(app).isSosActive)
        waitUntil("accident event") { server.events.any { it.optString("type") == "accident_detected" } }
    }

    @Test
    fun zoneIsValidatedListedAndDeleted() {
        val activity = launch().get()
        activity.open("screen_geofence")
        activity.findViewById<Button>(R.id.btn_add_zone).performClick()
        waitUntil("add zone") { activity.shown() is AddZoneFragment }
        val name = activity.findViewById<EditText>(R.id.et_zone_name)
        activity.findViewById<EditText>(R.id.et_zone_lat).setText("44.43")
        activity.findViewById<EditText>(R.id.et_zone_lon).setText("26.10")
        activity.findViewById<EditText>(R.id.et_zone_radius).setText("200")
        activity.findViewById<Button>(R.id.btn_save_zone).performClick()
        assertNotNull(name.error)
        assertTrue(GeofenceZoneManager.getZones(app).isEmpty())

        name.setText("Scoala")
        activity.findViewById<Button>(R.id.btn_save_zone).performClick()
        waitUntil("zone listed") {
            activity.shown() is GeofenceSettingsFragment && "Scoala" in activity.zoneList().all(TextView::class.java).map { it.text.toString() }
        }
        activity.zoneList().all(ImageButton::class.java).last().performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.zoneList().all(TextView::class.java).none { it.text.toString() == "Scoala" })
        assertTrue(GeofenceZoneManager.getZones(app).isEmpty())
    }

    @Test
    fun permissionsScreenListsMissingOnesAndLocationGrantStartsTracking() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val controller = launch()
        val activity = controller.get()
        activity.open("screen_permissions")
        val summary = activity.findViewById<TextView>(R.id.tv_perm_summary).text.toString()
        for (title in listOf("Locație GPS", "Trimitere SMS", "Agenda telefonului", "Notificări")) {
            assertTrue(summary, summary.contains("• $title"))
        }
        assertFalse(summary, summary.contains("Apeluri telefonice"))

        val rows = activity.findViewById<LinearLayout>(R.id.container_permissions)
        rows.getChildAt(0).findViewById<Button>(R.id.btn_perm_grant).performClick()
        val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(location[0]))
        shadowOf(app).grantPermissions(*location)
        activity.onRequestPermissionsResult(
            TabMainActivity.REQUEST_LOCATION, location,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED)
        )
        controller.pause().resume()
        assertTrue(prefs.getBoolean("status", false))
        val services = generateSequence { shadowOf(app).nextStartedService }.toList()
        assertTrue(services.any { it.component?.className == TrackingService::class.java.name })
    }

    @Test
    fun screenTimeShowsPermissionCardOrTodaysApps() {
        val ops = shadowOf(app.getSystemService(AppOpsManager::class.java))
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        val activity = launch().get()
        activity.open("screen_screen_time")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.card_no_permission).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.container_stats).visibility)

        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        val now = System.currentTimeMillis()
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        usage.addUsageStats(
            UsageStatsManager.INTERVAL_DAILY,
            UsageStatsBuilder.newBuilder().setPackageName("com.whatsapp").setFirstTimeStamp(now - 3_600_000)
                .setLastTimeStamp(now).setLastTimeUsed(now).setTotalTimeInForeground(45 * 60_000L).build()
        )
        // Yesterday's bucket ends at midnight and is answered too; its time is not today's.
        val midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        usage.addUsageStats(
            UsageStatsManager.INTERVAL_DAILY,
            UsageStatsBuilder.newBuilder().setPackageName("com.whatsapp").setFirstTimeStamp(midnight - 86_400_000)
                .setLastTimeStamp(midnight).setLastTimeUsed(midnight - 3_600_000).setTotalTimeInForeground(30 * 60_000L).build()
        )
        activity.findViewById<Button>(R.id.btn_refresh).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.card_no_permission).visibility)
        val texts = activity.findViewById<ViewGroup>(R.id.container_stats).all(TextView::class.java).map { it.text.toString() }
        assertTrue(texts.toString(), texts.containsAll(listOf("WhatsApp", "45 min")))
    }

    @Test
    fun plannedRouteStartsAsksOnceOnDeviationAndEndsOnArrival() {
        val start = startRouteToScoala()
        waitUntil("route started") {
            start.isEnabled && server.chatMessages.any { "Ana a pornit spre Scoala" in it.text }
        }
        assertTrue(prefs.getString("planned_route_polyline_json", "")!!.startsWith("["))

        startedActivities()
        LastKnownPositionStore.save(app, 44.415, 26.16, 30f)
        PlannedRouteManager.tick(app)
        val deviation = startedActivities().single { it.component?.className == RouteDeviationActivity::class.java.name }
        PlannedRouteManager.tick(app)
        assertTrue(startedActivities().isEmpty())
        Robolectric.buildActivity(RouteDeviationActivity::class.java, deviation).setup().get()
            .findViewById<Button>(R.id.btn_deviation_ok).performClick()
        waitUntil("diverted_ok") { server.routePosts.any { it.optString("notifyType") == "diverted_ok" } }

        // A prompt that is turned and left unanswered reports the deviation once.
        fun alerts() = server.routePosts.count { it.optString("notifyType") == "deviation" }
        PlannedRouteManager.tick(app)
        val again = startedActivities().single { it.component?.className == RouteDeviationActivity::class.java.name }
        Robolectric.buildActivity(RouteDeviationActivity::class.java, again).setup().recreate()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        waitUntil("deviation alert") { alerts() > 0 }
        Thread.sleep(300)
        assertEquals(1, alerts())
        // Without the server, the alert reaches the emergency contact by SMS.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        prefs.edit().putString("emergency_number", "0722123456").commit()
        System.setProperty("family.server", deadServer())
        Robolectric.buildActivity(RouteDeviationActivity::class.java, again).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        waitUntil("deviation SMS") { lastSms() != null }
        assertEquals("⚠️ Ana s-a abătut de la traseul spre Scoala.", smsText())
        System.setProperty("family.server", server.url)

        LastKnownPositionStore.save(app, 44.4302, 26.10, 10f)
        PlannedRouteManager.tick(app)
        waitUntil("arrival") { server.chatMessages.any { "Ana a ajuns la Scoala" in it.text } }
        assertFalse(prefs.getBoolean("safety_route_share_active", true))
    }

    @Test
    fun plannedRouteStartsWhenOnlyItsServerSyncFails() {
        // A server that gives the route but refuses the active-route sync.
        val routing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        routing.createContext("/") { ex ->
            val ok = ex.requestURI.path == "/api/family-route-directions"
            val body = if (ok) "{\"route\":{\"polyline\":[{\"lat\":44.4,\"lon\":26.1},{\"lat\":44.43,\"lon\":26.1}],\"durationSec\":600,\"distanceM\":3300}}" else "down"
            ex.sendResponseHeaders(if (ok) 200 else 503, 0)
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        routing.start()
        System.setProperty("family.server", "http://127.0.0.1:${routing.address.port}")
        val start = startRouteToScoala()
        waitUntil("route answer") { start.isEnabled }
        routing.stop(0)
        assertEquals("Traseu planificat — familia vede ruta și ETA", ShadowToast.getTextOfLatestToast())

        // The next tick makes the sync that failed.
        System.setProperty("family.server", server.url)
        PlannedRouteManager.tick(app)
        assertEquals("Scoala", server.activeRoutes["me"]?.optString("destLabel"))
    }

    /** Ana, at 44.40 26.10, starts a planned route to Scoala from its screen. */
    private fun startRouteToScoala(): Button {
        prefs.edit().putString("id", "me").putString("device_name", "Ana").commit()
        LastKnownPositionStore.save(app, 44.40, 26.10, 0f)
        val activity = launch().get()
        activity.open("screen_safety_extras")
        activity.findViewById<EditText>(R.id.et_route_dest).setText("Scoala")
        activity.findViewById<EditText>(R.id.et_route_lat).setText("44.43")
        activity.findViewById<EditText>(R.id.et_route_lon).setText("26.10")
        return activity.findViewById<Button>(R.id.btn_route_start).apply { performClick() }
    }

    /** Starts the app past onboarding and lets the posted permissions screen open first. */
    private fun launch(): ActivityController<TabMainActivity> {
        prefs.edit().putBoolean("onboarding_done", true).commit()
        return Robolectric.buildActivity(TabMainActivity::class.java).setup()
            .also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
    }

    private fun startedActivities(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    private fun TabMainActivity.shown(): Fragment? = supportFragmentManager.findFragmentById(R.id.tab_container)

    private fun TabMainActivity.zoneList(): ViewGroup = findViewById(R.id.list_zones)

    private fun TabMainActivity.settings(): SettingsFragment {
        findViewById<View>(R.id.tab_setari).performClick()
        waitUntil("settings tab") { shown() is SettingsFragment }
        return shown() as SettingsFragment
    }

    /** Taps the Settings entry; its screen opens with the entry's title in the header. */
    private fun TabMainActivity.open(key: String) {
        val entry = settings().findPreference<Preference>(key)!!
        entry.performClick()
        waitUntil(key) { shown() != null && shown() !is SettingsFragment }
        assertEquals(entry.title.toString(), findViewById<TextView>(R.id.tv_main_title).text.toString())
    }

    private fun <T : View> View.all(type: Class<T>): List<T> =
        (if (type.isInstance(this)) listOf(type.cast(this)!!) else emptyList()) +
            (if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all(type) } else emptyList())
}
