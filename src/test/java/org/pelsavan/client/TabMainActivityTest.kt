package org.pelsavan.client

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.preference.PreferenceManager

import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubs.FamilyServerStub

@RunWith(RobolectricTestRunner::class)
class TabMainActivityTest : ServerTest() {

    @Test
    fun homeTabOpensFirstAndATabTapSwitchesFragmentAndHeader() {
        // With the permissions granted no permissions screen is put on top of the tabs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS
        )
        val activity = Robolectric.buildActivity(TabMainActivity::class.java).setup().get()
        waitUntil("home tab") {
            activity.supportFragmentManager.findFragmentById(R.id.tab_container) is HomeFragment
        }
        val title = activity.findViewById<TextView>(R.id.tv_main_title)
        val back = activity.findViewById<ImageButton>(R.id.btn_back_main)

        activity.findViewById<Button>(R.id.btn_header_chat).performClick()
        waitUntil("chat screen") {
            activity.supportFragmentManager.findFragmentById(R.id.tab_container) is FamilyChatFragment
        }
        assertEquals("Chat familie", title.text.toString())
        assertEquals(View.VISIBLE, back.visibility)

        activity.findViewById<LinearLayout>(R.id.tab_familie).performClick()
        waitUntil("family tab") {
            activity.supportFragmentManager.findFragmentById(R.id.tab_container) is FamilyFragment
        }
        assertEquals("Family Safety", title.text.toString())
        assertEquals(View.GONE, back.visibility)
    }

    @Test
    fun permissionsScreenPostedAfterTheFirstStartStoppedOpensOnReturn() {
        // Onboarding opens over the tabs at once, so they stop before the posted screen comes.
        val controller = Robolectric.buildActivity(TabMainActivity::class.java).setup().pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val activity = controller.restart().start().resume().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.tab_container) is PermissionsFragment)
        assertEquals("Verifică Permisiuni", activity.findViewById<TextView>(R.id.tv_main_title).text.toString())
    }

    @Test
    fun chatAskedForByTheIntentOpensOnceAboveThePermissionsScreen() {
        val intent = Intent(RuntimeEnvironment.getApplication(), TabMainActivity::class.java).putExtra("open_chat", true)
        val controller = Robolectric.buildActivity(TabMainActivity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val fragments = controller.get().supportFragmentManager
        assertEquals(2, fragments.backStackEntryCount)
        assertTrue(fragments.findFragmentById(R.id.tab_container) is FamilyChatFragment)
        controller.get().onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(fragments.findFragmentById(R.id.tab_container) is PermissionsFragment)
    }

    @Test
    fun resumeRegistersThePushTokenOnce() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        prefs.edit().putString("id", "dev-a").commit()
        val controller = Robolectric.buildActivity(TabMainActivity::class.java).setup()
        waitUntil("token registered") {
            server.pushTokens["dev-a"] != null && prefs.getString("fcm_token_sent", "") == server.pushTokens["dev-a"]
        }

        // A second resume talks to another stand-in: it must get the chat refresh but no token.
        val other = FamilyServerStub.start()
        try {
            System.setProperty("family.server", other.url)
            postChat(other.url, "dev-b", "Salut")
            controller.pause().resume()
            val badge = controller.get().findViewById<TextView>(R.id.tv_chat_badge)
            waitUntil("chat badge refreshed") { badge.visibility == View.VISIBLE }
            assertTrue(other.pushTokens.isEmpty())
        } finally {
            other.stop()
        }
    }

    private fun postChat(serverUrl: String, sender: String, text: String) {
        val conn = URL("$serverUrl/api/family-chat").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use {
            it.write(JSONObject().put("senderDeviceId", sender).put("text", text).toString().toByteArray())
        }
        assertEquals(200, conn.responseCode)
        conn.disconnect()
    }
}
