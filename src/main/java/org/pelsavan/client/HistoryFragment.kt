/*
 * Shows a family member's location history in a WebView page and feeds it data from the server.
 * When the page finishes loading, the code sets up the page with the device id and name. It then
 * fetches history on a background thread. The JSON body is passed into the page as Base64, or a
 * message goes to showEmpty instead. The page reports period switches through the AndroidHistory
 * bridge, which starts a new fetch. All WebView calls are posted to the main-thread handler and
 * dropped once the fragment is no longer added.
 */
package org.pelsavan.client

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import org.json.JSONObject
import java.net.HttpURLConnection

/**
 * Panou sub hartă (tab-ul Istoric). Afișează history.html și îi trimite
 * punctele de la /api/family-history.
 */
class HistoryFragment : Fragment() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    /**
     * Set on the first matching onPageFinished, so later finishes (reloads, redirects) never
     * repeat the setup or the first fetch.
     */
    private var initialized = false
    /**
     * Worker threads and the JavaScript bridge post here, because WebView must only be touched on
     * the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var pelsavanDeviceId = ""
    private var memberName = ""
    /**
     * Holds "24h" or "7d". The first fetch after loading uses it, and the bridge updates it.
     */
    private var currentPeriod = "24h"

    companion object {
        /**
         * The argument keys must match those read back in onViewCreated.
         */
        fun newInstance(pelsavanDeviceId: String, name: String): HistoryFragment {
            val fragment = HistoryFragment()
            val args = Bundle()
            args.putString("pelsavanDeviceId", pelsavanDeviceId)
            args.putString("memberName", name)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_history_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView = view.findViewById(R.id.webview_map)
        progressBar = view.findViewById(R.id.progress_map)
        // A missing argument becomes an empty id. That later shows an error on the page and blocks
        // every fetch.
        pelsavanDeviceId = arguments?.getString("pelsavanDeviceId")?.trim().orEmpty()
        // A blank name falls back to the id. For example, name "  " with id "42" gives "42".
        memberName = arguments?.getString("memberName")?.trim().orEmpty().ifBlank { pelsavanDeviceId }

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        settings.allowFileAccess = true
        settings.allowContentAccess = true

        // Registered before loadUrl, so the page's scripts can reach the bridge on their first
        // load.
        webView.addJavascriptInterface(HistoryBridge(), "AndroidHistory")

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                val u = url ?: return
                // Finishes for any other URL are ignored.
                if (!u.contains("history.html") && !u.startsWith("file:///android_asset/history.html")) return
                if (initialized) return
                initialized = true
                progressBar.visibility = View.GONE

                if (pelsavanDeviceId.isBlank()) {
                    deliverError("dispozitiv invalid")
                    return
                }

                // JSONObject.quote turns each value into an escaped, quoted JavaScript string
                // literal, so quotes in a name cannot break the script.
                webView.evaluateJavascript(
                    "initHistoryDirect(${JSONObject.quote(pelsavanDeviceId)}, ${JSONObject.quote(memberName)})",
                    null
                )
                fetchHistoryAndRender(currentPeriod)
            }
        }
        // A view made again for this instance (back from the back stack) has a new page to set up.
        initialized = false
        webView.loadUrl(FamilyApi.resolve("https://app.example/download/family-safety/history.html?v=2026111532"))
    }

    private inner class HistoryBridge {

        @JavascriptInterface
        fun onPeriodChanged(period: String) {
            // Any value other than "7d" becomes "24h", so the request only ever carries one of two
            // periods.
            val safe = if (period == "7d") "7d" else "24h"
            // Bridge methods run off the main thread. Posting moves the state change onto the UI
            // thread, and the isAdded check drops calls that arrive after the fragment is
            // detached.
            handler.post {
                if (!isAdded) return@post
                currentPeriod = safe
                fetchHistoryAndRender(safe)
            }
        }
    }

    private fun fetchHistoryAndRender(period: String = "24h") {
        if (pelsavanDeviceId.isBlank()) return

        Thread {
            try {
                // The timestamp parameter makes every request URL different.
                val url = "https://app.example/api/family-history" +
                    "?deviceId=$pelsavanDeviceId" +
                    "&period=$period" +
                    "&_=${System.currentTimeMillis()}"

                val conn = FamilyApi.openConn(url)
                conn.requestMethod = "GET"

                // Reading responseCode sends the request. The body is read before disconnect.
                val code = conn.responseCode
                val body = readResponseBody(conn, code)
                conn.disconnect()

                // For non-2xx responses, only the first 200 characters of the body are logged.
                if (code !in 200..299) {
                    Log.w("HistoryFragment", "family-history HTTP $code body=${body.take(200)}")
                    deliverError("server $code — încearcă din nou")
                    return@Thread
                }

                if (body.isBlank()) {
                    deliverError("răspuns gol de la server")
                    return@Thread
                }

                deliverPayload(body)
            } catch (e: Exception) {
                Log.w("HistoryFragment", "fetchHistory error: ${e.message}")
                // Any exception, such as a network or I/O failure, ends as a message on the page.
                // A null exception message becomes the generic text.
                deliverError(e.message ?: "eroare rețea")
            }
        }.start()
    }

    /** Alege inputStream vs errorStream după cod — evită body gol la HTTP 4xx/5xx. */
    private fun readResponseBody(conn: HttpURLConnection, code: Int): String {
        // errorStream can be null when there is no body, and orEmpty then gives "". The use block
        // closes the reader.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
    }

    /** JSON brut în Base64 + un singur evaluateJavascript. */
    private fun deliverPayload(jsonBody: String) {
        // NO_WRAP gives one line of Base64 characters, so a body of any size passes as a plain
        // string literal. For example, {"a":1} becomes "eyJhIjoxfQ==".
        val b64 = Base64.encodeToString(jsonBody.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        val devJs = JSONObject.quote(pelsavanDeviceId)
        val nameJs = JSONObject.quote(memberName)
        val payloadJs = JSONObject.quote(b64)
        handler.post {
            if (!isAdded) return@post
            webView.evaluateJavascript(
                "renderHistoryDataB64($devJs, $nameJs, $payloadJs)",
                null
            )
        }
    }

    /**
     * Used both for fetch failures and for the invalid-device case. The message is escaped and
     * posted the same way as a payload.
     */
    private fun deliverError(message: String) {
        val q = JSONObject.quote(message)
        handler.post {
            if (!isAdded) return@post
            webView.evaluateJavascript("showEmpty($q)", null)
        }
    }
}
