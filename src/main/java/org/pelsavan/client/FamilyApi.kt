package org.pelsavan.client

import android.util.Log

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Opens every connection to the family server. When the Java system property "family.server" is
 * set (for example http://127.0.0.1:8099), it replaces the scheme and host of the given URL, and
 * path and query are kept. Without it the URL is used as given.
 */
object FamilyApi {

    fun openConn(url: String): HttpURLConnection {
        return (URL(resolve(url)).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12000
            readTimeout = 12000
        }
    }

    /** The address that the setting points the URL at; the WebView pages load from it too. */
    fun resolve(url: String): String {
        val server = System.getProperty("family.server")
        return if (server.isNullOrBlank()) url else server.trimEnd('/') + URL(url).file
    }

    /**
     * The members that the family server lists, as the Map tab shows them. Blocks, so it runs off
     * the main thread. Returns null when the server does not answer with a 2xx status.
     */
    fun fetchFamilyMembers(): JSONArray? {
        return try {
            val conn = openConn("https://family-tracker.example/api/family-map")
            val body = conn.inputStream.use { it.bufferedReader().readText() }
            conn.disconnect()
            JSONObject(body).optJSONArray("members") ?: JSONArray()
        } catch (e: Exception) {
            Log.w("FamilyApi", "family-map: ${e.message}")
            null
        }
    }
}
