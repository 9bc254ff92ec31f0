package org.pelsavan.client

import android.Manifest
import android.net.Uri
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FamilyTabsTest : ServerTest() {

    private val now = System.currentTimeMillis() / 1000 * 1000

    @Test
    fun mapTabHandsTheServersMembersToThePageAndMarksThisDevice() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .edit().putString("id", "dev-a").commit()
        report("dev-a", 44.43, 26.10, now)
        report("dev-b", 45.75, 21.23, now)
        val activity = openTab(R.id.tab_harta) { it is MapFragment }
        val web = activity.findViewById<WebView>(R.id.webview_map)
        assertEquals("file:///android_asset/map.html", shadowOf(web).lastLoadedUrl)

        shadowOf(web).webViewClient.onPageFinished(web, "file:///android_asset/map.html")
        waitUntil("members on the map") { shadowOf(web).lastEvaluatedJavascript.orEmpty().startsWith("updateMembers(") }

        val arg = shadowOf(web).lastEvaluatedJavascript.removePrefix("updateMembers(").removeSuffix(")")
        val members = JSONArray(JSONTokener(arg).nextValue() as String)
        val byId = (0 until members.length()).map { members.getJSONObject(it) }.associateBy { it.getString("uniqueId") }
        assertEquals(setOf("dev-a", "dev-b"), byId.keys)
        assertTrue(byId.getValue("dev-a").optBoolean("isMe"))
        assertFalse(byId.getValue("dev-b").has("isMe"))
    }

    @Test
    fun familyTabListsMembersAndARowTapShowsTheirHistory() {
        report("dev-a", 44.43, 26.10, now - 60_000)
        report("dev-a", 44.44, 26.11, now, batt = 80)
        report("dev-b", 45.75, 21.23, now)
        val activity = openTab(R.id.tab_familie) { it is FamilyFragment }
        val list = activity.findViewById<LinearLayout>(R.id.list_family)
        waitUntil("two member rows") { list.childCount == 2 }

        val seen = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale("ro", "RO")).format(Date(now))
        val rows = (0 until 2).map { list.getChildAt(it) as TextView }
        assertEquals("👤 dev-a\nVăzut: $seen  ·  🔋 80%", rows[0].text.toString())
        assertEquals("👤 dev-b\nVăzut: $seen", rows[1].text.toString())

        rows[0].performClick()
        waitUntil("history screen") {
            activity.supportFragmentManager.findFragmentById(R.id.tab_container) is HistoryFragment
        }
        val web = activity.findViewById<WebView>(R.id.webview_map)
        val url = shadowOf(web).lastLoadedUrl
        assertEquals("/download/family-safety/history.html", Uri.parse(url).path)
        shadowOf(web).webViewClient.onPageFinished(web, url)
        waitUntil("history data") { shadowOf(web).lastEvaluatedJavascript.orEmpty().startsWith("renderHistoryDataB64(") }

        val b64 = Regex("\"([^\"]*)\"\\)$").find(shadowOf(web).lastEvaluatedJavascript)!!.groupValues[1]
        val points = JSONObject(String(Base64.getDecoder().decode(b64))).getJSONArray("points")
        assertEquals(listOf(44.43, 44.44), (0 until points.length()).map { points.getJSONObject(it).getDouble("lat") })

        // Back from a screen opened over it, the history has a new page, set up and fed again.
        activity.navigateTo(Fragment(), "Alt ecran")
        waitUntil("screen over the history") { activity.findViewById<WebView>(R.id.webview_map) == null }
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil("history again") { activity.findViewById<WebView>(R.id.webview_map) != null }
        val again = activity.findViewById<WebView>(R.id.webview_map)
        shadowOf(again).webViewClient.onPageFinished(again, url)
        waitUntil("history data again") { shadowOf(again).lastEvaluatedJavascript.orEmpty().startsWith("renderHistoryDataB64(") }
    }

    private fun openTab(tabId: Int, shown: (Any?) -> Boolean): TabMainActivity {
        // With the permissions granted no permissions screen is put on top of the tabs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS
        )
        val activity = Robolectric.buildActivity(TabMainActivity::class.java).setup().get()
        activity.findViewById<LinearLayout>(tabId).performClick()
        waitUntil("tab shown") { shown(activity.supportFragmentManager.findFragmentById(R.id.tab_container)) }
        return activity
    }

    private fun report(id: String, lat: Double, lon: Double, atMs: Long, batt: Int? = null) {
        val query = "id=$id&lat=$lat&lon=$lon&timestamp=${atMs / 1000}" + (batt?.let { "&batt=$it" } ?: "")
        val conn = URL("${server.url}/osmand?$query").openConnection() as HttpURLConnection
        assertEquals(200, conn.responseCode)
        conn.disconnect()
    }
}
