package org.pelsavan.client

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.preference.PreferenceManager

import com.google.firebase.messaging.RemoteMessage

import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FamilyChatTest : ServerTest() {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun thisDevice() {
        FamilyChatFragment.isChatScreenOpen = false
        // With the permissions granted no permissions screen is put on top of the tabs.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS
        )
        prefs.edit().putString("id", "dev-a").putString("device_name", "Ana").commit()
    }

    @After
    fun chatClosed() {
        FamilyChatFragment.isChatScreenOpen = false
    }

    @Test
    fun sharedRouteMessageComesBackFromTheServerWithTheSendersName() {
        RouteShareChat.post(app, "Plec spre casă")
        waitUntil("message stored") { server.chatMessages.isNotEmpty() }

        val conn = URL("${server.url}/api/family-chat?full=1&limit=10").openConnection() as HttpURLConnection
        val body = conn.inputStream.use { it.bufferedReader().readText() }
        val message = JSONObject(body).getJSONArray("messages").getJSONObject(0)
        assertEquals("Ana", message.getString("senderName"))
        assertEquals("dev-a", message.getString("senderDeviceId"))
        assertEquals("Plec spre casă", message.getString("text"))
        assertEquals("route", message.getString("quickType"))
    }

    @Test
    fun chatScreenShowsMessagesMarksThemReadAndSendsTheQuickOk() {
        postChat("dev-b", "Bogdan", "Salut")
        val activity = Robolectric.buildActivity(TabMainActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.btn_header_chat).performClick()
        waitUntil("chat bubble") { activity.findViewById<LinearLayout>(R.id.list_chat)?.childCount == 1 }

        val bubble = activity.findViewById<LinearLayout>(R.id.list_chat).getChildAt(0)
        assertEquals("Salut", bubble.findViewById<TextView>(R.id.tv_chat_text).text.toString())
        waitUntil("read by this device") { server.chatMessages[0].reads.any { it.userId == "dev-a" } }

        activity.findViewById<TextView>(R.id.btn_quick_ok).performClick()
        waitUntil("quick message stored") { server.chatMessages.size == 2 }
        val sent = server.chatMessages[1]
        assertEquals(listOf("dev-a", "Sunt bine", "ok"), listOf(sent.senderDeviceId, sent.text, sent.quickType))

        // A read that arrives while the chat is open reaches the bubble's long-press dialog.
        val list = activity.findViewById<LinearLayout>(R.id.list_chat)
        waitUntil("stored copy shown") { list.childCount == 2 && list.getChildAt(1).tag == sent.id }
        post("/api/family-chat/read", JSONObject().put("readerDeviceId", "dev-b").put("messageIds", JSONArray(listOf(sent.id))))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        waitUntil("read chip") { list.getChildAt(1).findViewById<TextView>(R.id.tv_read_label).text == "✓ Văzut de" }
        list.getChildAt(1).findViewById<View>(R.id.chat_bubble).performLongClick()
        val details = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertEquals(listOf("Citit:", "• Bogdan"), details.lines().take(2).map { it.substringBefore(" —") })

        // A message shown in the open chat is neither notified nor counted once the chat is left.
        postChat("dev-b", "Bogdan", "Unde ești?")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        waitUntil("shown and read") { server.chatMessages[2].reads.any { it.userId == "dev-a" } }
        activity.findViewById<View>(R.id.tab_acasa).performClick()
        waitUntil("chat left") { prefs.getLong("family_chat_last_notified_ts", 0L) == server.chatMessages[2].timestamp }
        var unread = -1
        FamilyChatNotifier.refreshUnreadBadge(app) { unread = it }
        waitUntil("unread count") { unread >= 0 }
        assertEquals(0, unread)
        postChat("dev-b", "Bogdan", "Ai ajuns?")
        FamilyChatNotifier.poll(app)
        waitUntil("notification") { notifications.isNotEmpty() }
        assertEquals(listOf("Ai ajuns?"), notifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() })
    }

    @Test
    fun pollNotifiesOtherDevicesMessagesOnlyWhileTheChatIsClosed() {
        postChat("dev-b", "Bogdan", "Primul")
        FamilyChatNotifier.poll(app)
        // The first run only remembers where the chat stands.
        waitUntil("watermark") { prefs.getLong("family_chat_last_notified_ts", 0L) > 0L }
        assertEquals(0, notifications.size)

        postChat("dev-a", "Ana", "Plec acum")
        postChat("dev-b", "Bogdan", "Unde ești?")
        FamilyChatNotifier.poll(app)
        waitUntil("notification") { notifications.size == 1 }
        assertEquals("Chat — Bogdan", notifications[0].extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Unde ești?", notifications[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        FamilyChatFragment.isChatScreenOpen = true
        postChat("dev-b", "Bogdan", "Ai ajuns?")
        FamilyChatNotifier.poll(app)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, notifications.size)
    }

    @Test
    fun pushMessageShowsAChatNotification() {
        prefs.edit().putLong("family_chat_last_notified_ts", 1L).commit()
        postChat("dev-b", "Bogdan", "Sunt la școală")
        val service = Robolectric.buildService(FamilyMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(mapOf("title" to "Bogdan", "body" to "Sunt la școală")))
        // The poll that the push starts finds the same message and does not notify it again.
        waitUntil("poll done") { shadowOf(app).broadcastIntents.count { it.action == FamilyChatNotifier.ACTION_BADGE_REFRESH } == 2 }

        val notification = notifications.single()
        assertEquals("Chat — Bogdan", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Sunt la școală", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun aFailedSendLeavesNoEarlierMessageOfTheOthersUnshown() {
        val activity = Robolectric.buildActivity(TabMainActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.btn_header_chat).performClick()
        val status = { activity.findViewById<TextView>(R.id.tv_chat_status)?.text.toString() }
        waitUntil("empty chat") { status().startsWith("Niciun mesaj") }
        postChat("dev-b", "Bogdan", "Unde ești?")
        // No network for the send, made before the next poll.
        System.setProperty("family.server", deadServer())
        activity.findViewById<TextView>(R.id.btn_quick_ok).performClick()
        // Its toast, since a reload that fails meanwhile may overwrite the status line.
        waitUntil("failed send") { ShadowToast.showedToast("Chat indisponibil") }
        System.setProperty("family.server", server.url)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val list = activity.findViewById<LinearLayout>(R.id.list_chat)
        waitUntil("message polled") { (0 until list.childCount).any { list.getChildAt(it).tag == "m1" } }
    }

    @Test
    @Config(shadows = [LookupThreadGeocoder::class])
    fun sharedLocationCarriesTheAddressLookedUpOffTheMainThread() {
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 44.4268
            longitude = 26.1025
            time = System.currentTimeMillis()
        })
        val activity = Robolectric.buildActivity(TabMainActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.btn_header_chat).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<TextView>(R.id.btn_share_location).performClick()
        waitUntil("location sent") { server.chatMessages.isNotEmpty() }
        assertTrue(server.chatMessages[0].text.contains("Strada Lipscani 1"))
        assertEquals(false, LookupThreadGeocoder.onMain)
    }

    private fun postChat(sender: String, name: String, text: String) =
        post("/api/family-chat", JSONObject().put("senderDeviceId", sender).put("senderName", name).put("text", text))

    private fun post(path: String, body: JSONObject) {
        val conn = URL("${server.url}$path").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        assertEquals(200, conn.responseCode)
        conn.disconnect()
    }
}

/** A geocoder whose lookup, which blocks on a device, records whether it ran on the main thread. */
@Implements(Geocoder::class)
class LookupThreadGeocoder {
    companion object {
        var onMain: Boolean? = null

        @JvmStatic
        @Implementation
        fun isPresent() = true
    }

    @Implementation
    fun getFromLocation(lat: Double, lon: Double, max: Int): List<Address> {
        onMain = Looper.myLooper() == Looper.getMainLooper()
        return listOf(Address(Locale.ROOT).apply { setAddressLine(0, "Strada Lipscani 1") })
    }
}
