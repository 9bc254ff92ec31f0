package org.pelsavan.client

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager

import java.io.File
import java.time.Duration

import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SosCheckinTest : ServerTest() {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(
            Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS
        )
        prefs.edit().putBoolean("onboarding_done", true).putBoolean("status", true)
            .putString("id", "dev1").putString("device_name", "Ana").commit()
    }

    @Test
    fun sosFromHomeTabTextsThePositionAndCancelTextsTheAllClear() {
        prefs.edit().putString("emergency_number", "0722123456").commit()
        LastKnownPositionStore.save(app, 44.4268, 26.1025, 0f)
        val home = openHome()

        pressAndConfirm(home.findViewById(R.id.btn_sos))
        waitUntil("sos event") { server.events.any { it.getString("type") == "sos" } }
        assertEquals("0722123456", lastSms()!!.destinationAddress)
        assertTrue(smsText().contains("https://maps.google.com/?q=44.4268,26.1025"))
        assertEquals(app.getString(R.string.sos_sent_success), home.findViewById<TextView>(R.id.tv_sos_status).text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(Intent.ACTION_CALL to "tel:0722123456", shadowOf(app).nextStartedActivity.let { it.action to it.dataString })

        pressAndConfirm(home.findViewById(R.id.btn_sos))
        assertTrue(smsText().contains("a anulat alerta SOS"))
        assertEquals(app.getString(R.string.sos_button_label), home.findViewById<Button>(R.id.btn_sos).text.toString())

        // In test mode nothing reaches the emergency contact: no SMS and no call.
        prefs.edit().putBoolean("safety_sos_test_mode", true).commit()
        clearSms()
        pressAndConfirm(home.findViewById(R.id.btn_sos))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(app.getString(R.string.sos_sent_success), home.findViewById<TextView>(R.id.tv_sos_status).text.toString())
        assertNull(lastSms())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun sosWithoutEmergencyNumberSaysSoAndSendsNoSms() {
        val home = openHome()
        pressAndConfirm(home.findViewById(R.id.btn_sos))
        assertEquals(app.getString(R.string.sos_no_number), home.findViewById<TextView>(R.id.tv_sos_status).text.toString())
        assertNull(lastSms())
    }

    @Test
    fun sosResultComingAfterTheScreenClosedIsDropped() {
        prefs.edit().putString("emergency_number", "0722123456").commit()
        val controller = Robolectric.buildActivity(TabMainActivity::class.java).setup()
        waitUntil("home tab") { controller.get().supportFragmentManager.findFragmentById(R.id.tab_container) is HomeFragment }
        controller.get().findViewById<Button>(R.id.btn_sos).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The send runs; the user closes the app before its posted result is shown.
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertEquals("0722123456", lastSms()!!.destinationAddress)
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun sosAsksForSmsPermissionAndSendsOnceGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS)
        prefs.edit().putString("emergency_number", "0722123456").commit()
        val home = openHome()
        pressAndConfirm(home.findViewById(R.id.btn_sos))
        assertNull(lastSms())

        val request = shadowOf(home).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.SEND_SMS), request.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("0722123456", lastSms()!!.destinationAddress)
        assertEquals(app.getString(R.string.sos_sent_success), home.findViewById<TextView>(R.id.tv_sos_status).text.toString())
    }

    @Test
    fun checkinButtonPostsToChatAndTextsOnlyForSmsLocations() {
        prefs.edit().putString("emergency_number", "0722123456").commit()
        val grid = openHome().findViewById<GridLayout>(R.id.grid_checkin)
        val feedback = grid.rootView.findViewById<TextView>(R.id.tv_checkin_feedback)

        grid.getChildAt(0).performClick() // 🏠 Acasă, with SMS
        waitUntil("check-in feedback") { feedback.text.toString() == "✅ 🏠 Acasă — trimis cu succes!" }
        val posted = server.chatMessages.single()
        assertEquals("🏠 Check-in: Acasă" to "checkin", posted.text to posted.quickType)
        assertEquals("0722123456", lastSms()!!.destinationAddress)
        assertEquals("Ana: 🏠 Check-in: Acasă", smsText())

        clearSms()
        grid.getChildAt(1).performClick() // 🏫 La școală, chat only
        waitUntil("second check-in") { server.chatMessages.size == 2 }
        assertEquals("🏫 Check-in: La școală", server.chatMessages[1].text)
        assertNull(lastSms())
    }

    @Test
    fun notificationCheckinActionPostsTextsAndShowsFeedback() {
        prefs.edit().putString("emergency_number", "0722123456").commit()
        val ok = CheckinManager.DEFAULT_LOCATIONS.first { it.id == "ok" }
        val intent = CheckinIntentService.buildIntent(app, ok)

        Robolectric.buildIntentService(CheckinIntentService::class.java, intent).create().handleIntent()
        waitUntil("success feedback") { feedbackText() == "✅ Check-in trimis: ✅ Sunt bine" }
        assertEquals("checkin", server.chatMessages.single().quickType)
        assertEquals("Ana: ✅ Check-in: Sunt bine", smsText())

        System.setProperty("family.server", deadServer())
        Robolectric.buildIntentService(CheckinIntentService::class.java, intent).create().handleIntent()
        waitUntil("error feedback") { feedbackText() == "❌ Eroare la trimiterea check-in-ului" }
    }

    @Test
    fun setupDialogSavesTheNumberAndABlankEntrySavesNothing() {
        enterInSetupDialog("   ")
        assertFalse(prefs.contains("emergency_number"))
        enterInSetupDialog(" 0722 123 456 ")
        assertEquals("0722 123 456", prefs.getString("emergency_number", null))
    }

    @Test
    fun sosWithPhotoOpensCaptureAndThePhotoIsUploadedOnTheNextPositionTick() {
        prefs.edit().putString("emergency_number", "0722123456").putBoolean("safety_sos_media_photo", true).commit()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        pressAndConfirm(openHome().findViewById(R.id.btn_sos))
        val capture = shadowOf(app).nextStartedActivity
        assertEquals(SosMediaCaptureActivity::class.java.name, capture.component?.className)

        // The upload tried at queue time, off the main thread, fails (no network); the photo must
        // wait for the next tick.
        System.setProperty("family.server", deadServer())
        val screen = Robolectric.buildActivity(SosMediaCaptureActivity::class.java, capture).setup().get()
        val camera = shadowOf(screen).nextStartedActivityForResult.intent
        val photo = byteArrayOf(1, 2, 3, 4)
        val uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        File(app.cacheDir, uri.lastPathSegment!!).writeBytes(photo) // as the camera app does
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, Intent())
        waitUntil("failed upload") { ShadowLog.getLogsForTag("SafetyGuards").any { it.msg.startsWith("sos_upload") } }
        System.setProperty("family.server", server.url)
        assertTrue(server.mediaUploads.isEmpty())

        SafetyMonitorsCoordinator.onLocationTick(app)
        val upload = server.mediaUploads.single()
        assertEquals("photo" to "0", upload.fields["type"] to upload.fields["testMode"])
        assertEquals("dev1" to "Ana", upload.fields["deviceId"] to upload.fields["deviceName"])
        assertTrue(upload.fields["alertId"]!!.startsWith("dev1_"))
        assertEquals("image/jpeg", upload.contentType)
        assertArrayEquals(photo, upload.bytes)
    }

    private fun openHome(): TabMainActivity {
        val activity = Robolectric.buildActivity(TabMainActivity::class.java).setup().get()
        waitUntil("home tab") {
            activity.supportFragmentManager.findFragmentById(R.id.tab_container) is HomeFragment
        }
        return activity
    }

    private fun pressAndConfirm(button: View) {
        button.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun enterInSetupDialog(text: String) {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        editTextIn(dialog.window!!.decorView)!!.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun editTextIn(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { editTextIn(v.getChildAt(it)) }
        else -> null
    }

    private fun feedbackText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(CheckinActionReceiver.NOTIF_ID_FEEDBACK)
        ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
}
