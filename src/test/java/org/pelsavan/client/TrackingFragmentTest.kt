package org.pelsavan.client

import android.Manifest
import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TrackingFragmentTest : ServerTest() {

    private val app: Application by lazy { RuntimeEnvironment.getApplication() }
    private val prefs by lazy { PreferenceManager.getDefaultSharedPreferences(app) }

    /** The Tracking GPS screen, opened as the Settings tab opens it, with every permission granted. */
    private fun openTrackingScreen(): TabMainActivity {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.SEND_SMS
        )
        prefs.edit().putBoolean("onboarding_done", true).commit()
        val activity = Robolectric.buildActivity(TabMainActivity::class.java).setup().get()
        activity.navigateTo(TrackingTabFragment(), "Tracking GPS")
        waitUntil("tracking screen") { activity.findViewById<Button>(R.id.btn_toggle_tracking) != null }
        return activity
    }

    private fun trackingServiceStarted() = generateSequence { shadowOf(app).nextStartedService }
        .any { it.component?.className == TrackingService::class.java.name }

    @Test
    fun toggleStartsTrackingAndConfirmedStopReportsServiceStopped() {
        val activity = openTrackingScreen()
        val toggle = activity.findViewById<Button>(R.id.btn_toggle_tracking)
        toggle.performClick()
        assertTrue(prefs.getBoolean("status", false))
        assertTrue(trackingServiceStarted())
        assertEquals("Serviciu ACTIV", activity.findViewById<TextView>(R.id.tv_service_status).text.toString())

        toggle.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(prefs.getBoolean("status", true))
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        val id = prefs.getString("id", "")
        waitUntil("serviceStopped report") {
            server.events.any { it.getString("deviceId") == id && it.getString("detail") == "serviceStopped" }
        }
        assertEquals("Serviciu OPRIT", activity.findViewById<TextView>(R.id.tv_service_status).text.toString())
    }

    @Test
    fun locationGrantAskedForByTheToggleTurnsTrackingOn() {
        val activity = openTrackingScreen()
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.findViewById<Button>(R.id.btn_toggle_tracking).performClick()
        assertFalse(prefs.getBoolean("status", false))
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0])

        // The result reaches the activity, which hands it to the TrackingFragment inside the screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, 0))
        assertTrue(prefs.getBoolean("status", false))
        assertTrue(trackingServiceStarted())
    }

    @Test
    fun startAsksForNotificationsAndThenForSms() {
        val activity = openTrackingScreen()
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.SEND_SMS)
        activity.findViewById<Button>(R.id.btn_toggle_tracking).performClick()
        // One request may be pending at a time, so SMS is asked for once notifications are answered.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun childPresetStoresThirtySeconds() {
        val activity = openTrackingScreen()
        activity.findViewById<Button>(R.id.btn_interval_child).performClick()
        assertEquals("30", prefs.getString("interval", null))
        assertEquals("Curent: 30s", activity.findViewById<TextView>(R.id.tv_interval_current).text.toString())
    }
}
