/*
 * Turns a free-text place name into one latitude/longitude pair using the platform Geocoder with a
 * Romanian locale, and blocks the caller until it has an answer. It returns null for a blank
 * label, no match, a match without coordinates, an exception or a lookup that is too slow.
 */
package org.pelsavan.client

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object RouteGeocodeHelper {

    fun geocodeLabel(context: Context, label: String): Pair<Double, Double>? {
        if (label.isBlank()) return null
        return try {
            val geocoder = Geocoder(context, Locale("ro", "RO"))
            val addresses = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                var result: List<Address>? = null
                val latch = CountDownLatch(1)
                geocoder.getFromLocationName(label, 1) { list ->
                    result = list
                    latch.countDown()
                }
                // On API 33 and newer the lookup is asynchronous. If the callback does not arrive
                // within 8 seconds, result stays null and the method returns null.
                latch.await(8, TimeUnit.SECONDS)
                result
            } else {
                geocoder.getFromLocationName(label, 1)
            }
            addresses?.firstOrNull()?.let { addr ->
                if (addr.hasLatitude() && addr.hasLongitude()) {
                    addr.latitude to addr.longitude
                } else {
                    null
                }
            }
        } catch (_: Exception) {
            null
        }
    }
}
