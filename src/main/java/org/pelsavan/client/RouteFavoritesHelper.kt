/*
 * Downloads saved route destinations on a background thread and hands them to a callback as
 * RouteFavorite objects. A non-2xx response or any exception produces an empty or partial list
 * rather than an error.
 */
package org.pelsavan.client

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object RouteFavoritesHelper {

    fun fetchFavorites(context: Context, onResult: (List<RouteFavorite>) -> Unit) {
        Thread {
            val favorites = mutableListOf<RouteFavorite>()
            try {
                val baseUrl = "https://family.example/api/family-route-favorites"
                val conn = FamilyApi.openConn(baseUrl)
                conn.requestMethod = "GET"
                val code = conn.responseCode
                if (code in 200..299) {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    val root = JSONObject(body)
                    val arr = root.optJSONArray("favorites") ?: JSONArray()
                    for (i in 0 until arr.length()) {
                        val item = arr.getJSONObject(i)
                        val lat = item.optDouble("lat", 0.0)
                        val lon = item.optDouble("lon", 0.0)
                        // A point at exactly 0,0 is treated as having no coordinates, since both
                        // fields default to 0.0 when absent.
                        if (lat == 0.0 && lon == 0.0) continue
                        // The id falls back to the label, then to a fixed word, when the server
                        // sends none.
                        favorites.add(
                            RouteFavorite(
                                id = item.optString("id", item.optString("label", "fav")),
                                label = item.optString("label", "Destinație"),
                                lat = lat,
                                lon = lon
                            )
                        )
                    }
                }
                conn.disconnect()
            } catch (_: Exception) { }
            // Runs on the worker thread, so callers must switch to the main thread before touching
            // views. After a parse error partway through the array, it still delivers the entries
            // read so far.
            onResult(favorites)
        }.start()
    }
}
