/*
 * Gets the device's position once and passes a chat-ready payload, or an error message, to a
 * callback. fetchCurrentLocation checks the location setting first. It then reuses a last-known
 * fix if it is under two minutes old. Otherwise it listens to one provider, with a 12-second timer
 * that falls back to any older fix. A shared local flag lets only the first outcome through. A
 * delivered fix is reverse-geocoded on a worker thread before its result is posted to the main
 * thread.
 */
package org.pelsavan.client

import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FamilyChatLocationHelper {

    /**
     * displayText joins the other fields into the message text: header, time, optional address,
     * coordinates and map link.
     */
    data class LocationPayload(
        val lat: Double,
        val lon: Double,
        val addressLine: String,
        val timeLine: String,
        val mapUrl: String,
        val displayText: String,
    )

    /**
     * Callers receive only the message string, wrapped in a plain Exception, so they cannot tell
     * the cases apart by type.
     */
    sealed class LocationError(val message: String) {
        data object Disabled : LocationError("Locația GPS este oprită. Activează-o din Setări → Locație.")
        data object Permission : LocationError("Permisiune locație necesară pentru a trimite poziția în chat.")
        data object Timeout : LocationError("Nu am putut obține GPS în timp util. Ieși afară sau așteaptă semnalul.")
        data object Unavailable : LocationError("Poziție indisponibilă. Verifică GPS-ul și încearcă din nou.")
    }

    /**
     * On API 28 and later this asks LocationManager directly; older releases read the secure
     * LOCATION_MODE setting, where a missing value falls back to 0.
     */
    fun isLocationEnabled(context: Context): Boolean {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lm.isLocationEnabled
        } else {
            @Suppress("DEPRECATION")
            Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE, 0) !=
                Settings.Secure.LOCATION_MODE_OFF
        }
    }

    fun fetchCurrentLocation(
        context: Context,
        onResult: (Result<LocationPayload>) -> Unit,
    ) {
        // This outcome is delivered synchronously on the caller's thread; every later outcome is
        // posted to the main thread.
        if (!isLocationEnabled(context)) {
            onResult(Result.failure(Exception(LocationError.Disabled.message)))
            return
        }

        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val mainHandler = Handler(Looper.getMainLooper())
        // Shared by finish, finishWith, the listener and the timer; once set, further fixes or the
        // timeout are ignored.
        var finished = false
        // Formatted when the request starts, not when the fix arrives.
        val timeLine = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale("ro", "RO")).format(Date())

        // Used for failures, which need no background work.
        fun finish(result: Result<LocationPayload>) {
            if (finished) return
            finished = true
            mainHandler.post { onResult(result) }
        }

        fun buildPayload(location: Location): LocationPayload {
            val lat = location.latitude
            val lon = location.longitude
            val addressLine = reverseGeocode(context, lat, lon)
            val mapUrl = "https://maps.google.com/?q=$lat,$lon"
            val displayText = buildString {
                appendLine("📍 Locația mea")
                appendLine(timeLine)
                if (addressLine.isNotBlank()) {
                    appendLine(addressLine)
                }
                // Locale.US keeps a dot separator, so 44.4268, 26.1025 prints as "44.42680,
                // 26.10250".
                appendLine("Coordonate: ${"%.5f".format(Locale.US, lat)}, ${"%.5f".format(Locale.US, lon)}")
                append(mapUrl)
            }
            return LocationPayload(
                lat = lat,
                lon = lon,
                addressLine = addressLine,
                timeLine = timeLine,
                mapUrl = mapUrl,
                displayText = displayText,
            )
        }

        // The address lookup in buildPayload blocks, so a fix becomes its payload off the main
        // thread; the flag is still set here, on the main thread.
        fun finishWith(location: Location) {
            if (finished) return
            finished = true
            Thread {
                val payload = buildPayload(location)
                mainHandler.post { onResult(Result.success(payload)) }
            }.start()
        }

        // Keeps the newest last-known fix across enabled providers; a provider whose lookup throws
        // is simply skipped.
        var best: Location? = null
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { lm.isProviderEnabled(it) }) {
            try {
                val last = lm.getLastKnownLocation(provider)
                if (last != null && (best == null || last.time > best.time)) {
                    best = last
                }
            } catch (_: Exception) {
            }
        }

        best?.let { last ->
            val age = System.currentTimeMillis() - last.time
            // A fix taken 90 seconds ago (90000 ms, under 120000) is sent at once. An older fix
            // stays in best as the fallback.
            if (age < 2 * 60 * 1000L) {
                finishWith(last)
                return
            }
        }

        // GPS is preferred whenever it is enabled; network is used only without it.
        val provider = when {
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> {
                finish(Result.failure(Exception(LocationError.Unavailable.message)))
                return
            }
        }

        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                try {
                    // Unregisters after the first fix, so only one location is turned into a
                    // payload.
                    lm.removeUpdates(this)
                } catch (_: Exception) {
                }
                finishWith(location)
            }

            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
            override fun onProviderEnabled(provider: String) = Unit
            override fun onProviderDisabled(provider: String) = Unit
        }

        // If a fix was already delivered, finished is true and only the unregistering happens.
        // Otherwise the stale best fix, or Timeout, is sent.
        mainHandler.postDelayed({
            try {
                lm.removeUpdates(listener)
            } catch (_: Exception) {
            }
            if (!finished) {
                best?.let {
                    finishWith(it)
                } ?: finish(Result.failure(Exception(LocationError.Timeout.message)))
            }
        }, 12_000L)

        try {
            // Zero interval and distance ask for the first fix as soon as possible. If the request
            // throws, the fallback runs now, and the pending timer then finds finished set.
            lm.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
        } catch (_: Exception) {
            best?.let {
                finishWith(it)
            } ?: finish(Result.failure(Exception(LocationError.Unavailable.message)))
        }
    }

    /**
     * Blocking lookup, run only from finishWith's worker thread. It returns an empty string when
     * there is no geocoder, no result, or an exception, which buildPayload then omits.
     */
    private fun reverseGeocode(context: Context, lat: Double, lon: Double): String {
        return try {
            if (!Geocoder.isPresent()) return ""
            val geocoder = Geocoder(context, Locale("ro", "RO"))
            @Suppress("DEPRECATION")
            val results = geocoder.getFromLocation(lat, lon, 1)
            results?.firstOrNull()?.getAddressLine(0).orEmpty()
        } catch (_: Exception) {
            ""
        }
    }
}
