/*
 * Shows a family map in a WebView loaded from a bundled HTML asset and fills it with member data
 * fetched over HTTP. A fetch runs when the page finishes loading and every 15 seconds between
 * onResume and onPause, each on a new background thread. Results and error notes are posted back
 * to the main-thread handler and passed to page functions through evaluateJavascript, only while
 * the fragment is added.
 */
package org.pelsavan.client

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import org.json.JSONArray
import org.json.JSONObject

class MapFragment : Fragment() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs one fetch and then reposts itself, so a single post from onResume starts a 15-second
     * loop that only removeCallbacks in onPause stops.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            fetchAndUpdateMap()
            handler.postDelayed(this, 15_000)
        }
    }

    /**
     * JSONObject.quote turns msg into a quoted, escaped JavaScript string literal for the page's
     * dbg function; posting to the handler lets background threads call this.
     */
    private fun dbg(msg: String) {
        handler.post { if (isAdded) webView.evaluateJavascript("dbg(${org.json.JSONObject.quote(msg)})", null) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView = view.findViewById(R.id.webview_map)
        progressBar = view.findViewById(R.id.progress_map)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_NO_CACHE
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            allowFileAccess = true
            allowContentAccess = true
        }

        webView.webViewClient = object : WebViewClient() {
            // Fetching here gives the page data once it has loaded, independent of where the
            // refresh loop is in its cycle.
            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
                fetchAndUpdateMap()
            }
        }

        webView.loadUrl("file:///android_asset/map.html")
    }

    override fun onResume() {
        super.onResume()
        handler.post(refreshRunnable)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(refreshRunnable)
    }

    private fun fetchAndUpdateMap() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Read on the calling thread, since requireContext throws if the fragment is detached.
        val myId = prefs.getString("id", "") ?: ""
        Thread {
            try {
                val conn = FamilyApi.openConn("https://family-tracker.example/api/family-map")
                conn.requestMethod = "GET"
                val code = conn.responseCode
                // Any status outside 200..299 sends the code and the first 80 characters of the
                // error body to the page, then ends this fetch.
                if (code !in 200..299) {
                    val err = try { conn.errorStream?.bufferedReader()?.readText() ?: "" } catch (_: Exception) { "" }
                    conn.disconnect()
                    dbg("API $code: ${err.take(80)}")
                    return@Thread
                }
                // use closes the stream, and with it the connection, when the read fails midway.
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()

                val data = JSONObject(body)
                val members = data.optJSONArray("members") ?: JSONArray()

                val updated = JSONArray()
                for (i in 0 until members.length()) {
                    // Each member is copied by reparsing its text; a member whose uniqueId equals
                    // a non-blank stored id gets "isMe": true, so id "a1" turns {"uniqueId":"a1"}
                    // into {"uniqueId":"a1","isMe":true}.
                    val m = JSONObject(members.getJSONObject(i).toString())
                    if (myId.isNotBlank() && members.getJSONObject(i).optString("uniqueId") == myId)
                        m.put("isMe", true)
                    updated.put(m)
                }

                // quote makes the whole array one JavaScript string literal, so updateMembers
                // receives JSON text rather than an array.
                val escaped = org.json.JSONObject.quote(updated.toString())
                handler.post {
                    if (isAdded) webView.evaluateJavascript("updateMembers($escaped)", null)
                }
            } catch (e: Exception) {
                // Network and parse failures both end here and are reported to the page and to
                // logcat.
                dbg("Rețea: ${e.message ?: "eroare"}")
                Log.w("MapFragment", "fetchAndUpdateMap error: ${e.message}")
            }
        }.start()
    }
}
