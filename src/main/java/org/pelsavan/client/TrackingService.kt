package org.pelsavan.client

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager

import org.json.JSONObject

/**
 * Serviciul de tracking GPS: trimite poziția la server la fiecare "interval" secunde, verifică
 * zonele geofence și rulează verificările de siguranță la fiecare poziție. It runs only while the
 * "status" preference is on, and stops itself otherwise.
 */
class TrackingService : Service(), LocationListener {

    companion object {
        private const val TAG = "TrackingService"
        private const val CHANNEL = "tracking"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_SERVICE_STARTED = "ro.autovel.familysafety.action.SERVICE_STARTED"
        private const val ACTION_SERVICE_STOPPED = "ro.autovel.familysafety.action.SERVICE_STOPPED"
        private const val KEY_ZONE_STATES = "geofence_zone_states"
    }

    private lateinit var prefs: SharedPreferences
    private lateinit var locationManager: LocationManager
    /** The interval of the current location request, 0 while none is made. */
    private var requestedIntervalMs = 0L
    private var started = false
    /**
     * The safety monitors read their switches only when they start, so a switch changed while the
     * service runs starts them again. SharedPreferences holds listeners weakly, hence a field.
     */
    private val monitorSwitchListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == SafetyPreferences.KEY_ACCIDENT_ENABLED || key == SafetyPreferences.KEY_INACTIVITY_ENABLED) {
            SafetyMonitorsCoordinator.stop(this)
            SafetyMonitorsCoordinator.start(this)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // A service started with startForegroundService must call startForeground, even when it
        // stops at once.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            ApiModelHelper.createNotificationChannel(CHANNEL, "Tracking GPS", NotificationManager.IMPORTANCE_LOW)
        )
        startForeground(NOTIFICATION_ID, buildNotification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!prefs.getBoolean("status", false)) {
            StatusActivity.addMessage("Tracking oprit — serviciul se oprește")
            stopSelf()
            return START_NOT_STICKY
        }
        // The watchdogs start the service again and again; the work below is done once.
        if (started) return START_STICKY
        started = true
        HomeTrackingPolicy.loadCached(this)
        SafetyMonitorsCoordinator.start(this)
        prefs.registerOnSharedPreferenceChangeListener(monitorSwitchListener)
        TrackingJobService.schedule(this)
        ServiceRestartWorker.schedule(this)
        sendBroadcast(Intent(ACTION_SERVICE_STARTED).setPackage(packageName))
        requestLocationUpdates(baseIntervalMs())
        StatusActivity.addMessage("Serviciu pornit")
        return START_STICKY
    }

    override fun onDestroy() {
        locationManager.removeUpdates(this)
        prefs.unregisterOnSharedPreferenceChangeListener(monitorSwitchListener)
        SafetyMonitorsCoordinator.stop(this)
        sendBroadcast(Intent(ACTION_SERVICE_STOPPED).setPackage(packageName))
        if (!prefs.getBoolean("status", false)) {
            TrackingJobService.cancel(this)
            ServiceRestartWorker.cancel(this)
        }
        StatusActivity.addMessage("Serviciu oprit")
        super.onDestroy()
    }

    /** The "interval" preference is a String of seconds, 300 when unset or not a number. */
    private fun baseIntervalMs(): Long =
        (prefs.getString("interval", "300")?.toLongOrNull() ?: 300L) * 1000L

    private fun requestLocationUpdates(intervalMs: Long) {
        locationManager.removeUpdates(this)
        requestedIntervalMs = intervalMs
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, intervalMs, 0f, this, Looper.getMainLooper())
                }
            } catch (e: SecurityException) {
                StatusActivity.addMessage("Fără permisiune de locație")
            }
        }
        StatusActivity.addMessage("Localizare la fiecare ${intervalMs / 1000}s")
    }

    override fun onLocationChanged(location: Location) {
        val lat = location.latitude
        val lon = location.longitude
        StatusActivity.addMessage("Poziție nouă: %.5f, %.5f".format(java.util.Locale.US, lat, lon))
        LastKnownPositionStore.save(this, lat, lon, location.speed * 3.6f)
        HomeAnchorStore.maybeAutoLearn(this, lat, lon)
        val battery = (getSystemService(BATTERY_SERVICE) as BatteryManager)
            .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        prefs.edit().putInt("last_battery", battery).apply()
        val upload = !HomeAnchorStore.shouldSkipUpload(this, lat, lon, location.speed)
        if (!upload) StatusActivity.addMessage("Acasă — poziția nu se trimite")
        checkGeofences(lat, lon)
        // Network I/O cannot run on the main thread, and PlannedRouteManager.tick does I/O on its
        // caller's thread.
        val appContext = applicationContext
        Thread {
            if (upload) sendPosition(location, battery)
            SafetyMonitorsCoordinator.onLocationTick(appContext)
        }.start()
        val next = HomeTrackingPolicy.effectiveIntervalMs(this, baseIntervalMs(), location)
        if (next != requestedIntervalMs) requestLocationUpdates(next)
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    override fun onProviderEnabled(provider: String) = Unit
    override fun onProviderDisabled(provider: String) = Unit

    private fun sendPosition(location: Location, battery: Int) {
        try {
            val id = prefs.getString("id", "") ?: ""
            val base = prefs.getString("url", "") ?: ""
            if (id.isBlank() || base.isBlank()) return
            // The same report form as the serviceStopped report in TrackingFragment, in seconds
            // since the epoch.
            val url = base + "/?id=" + id + "&timestamp=" + location.time / 1000 +
                "&lat=" + location.latitude + "&lon=" + location.longitude +
                "&speed=" + location.speed + "&bearing=" + location.bearing +
                "&altitude=" + location.altitude + "&accuracy=" + location.accuracy +
                "&batt=" + battery
            val conn = FamilyApi.openConn(url)
            conn.requestMethod = "GET"
            val code = conn.responseCode
            conn.disconnect()
            StatusActivity.addMessage("Poziție trimisă (HTTP $code)")
        } catch (e: Exception) {
            Log.w(TAG, "send position: ${e.message}")
            StatusActivity.addMessage("Trimitere eșuată: ${e.message}")
        }
    }

    /**
     * A zone seen for the first time only records whether the fix is inside it. A change is an
     * arrival or a departure, alerted when the zone asks for it. The SMS waits for the
     * AppSmsGuard grace period to end; the notification and the event do not.
     */
    private fun checkGeofences(lat: Double, lon: Double) {
        if (!prefs.getBoolean("geofence_enabled", true)) return
        val states = try {
            JSONObject(prefs.getString(KEY_ZONE_STATES, "{}") ?: "{}")
        } catch (e: Exception) {
            JSONObject()
        }
        val name = prefs.getString("device_name", "") ?: ""
        for (zone in GeofenceZoneManager.getZones(this)) {
            val inside = GeofenceZoneManager.distanceMeters(lat, lon, zone.lat, zone.lon) <= zone.radiusMeters
            val known = states.has(zone.id)
            val wasInside = states.optBoolean(zone.id)
            states.put(zone.id, inside)
            if (!known || wasInside == inside) continue
            val wanted = if (inside) zone.notifyEnter else zone.notifyExit
            if (!wanted) continue
            val text = if (inside) "${zone.emoji} $name a ajuns la ${zone.name}"
                else "${zone.emoji} $name a plecat de la ${zone.name}"
            StatusActivity.addMessage(text)
            FamilyPollingManager.showAlert(this, 7000 + (zone.id.hashCode() and 0xff), "Geofence", text)
            SafetyEventLogger.log(this, if (inside) "geofence_enter" else "geofence_exit", zone.name)
            if (AppSmsGuard.geofenceSmsAllowed(this)) {
                SmsSender.sendToMany(this, ContactsManager.getSosRecipients(this).map { it.phone }, text)
            }
        }
        prefs.edit().putString(KEY_ZONE_STATES, states.toString()).apply()
    }

    /** The ongoing notification, with one check-in action per default location. */
    private fun buildNotification(): Notification {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, TabMainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle("Family Safety")
            .setContentText("Tracking GPS activ")
            .setOngoing(true)
            .setContentIntent(open)
        CheckinManager.DEFAULT_LOCATIONS.forEachIndexed { i, location ->
            builder.addAction(
                0, "${location.emoji} ${location.label}",
                CheckinActionReceiver.buildServicePendingIntent(this, location, 200 + i)
            )
        }
        return builder.build()
    }
}
