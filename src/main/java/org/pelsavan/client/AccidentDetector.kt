package org.pelsavan.client

import android.content.Context
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.preference.PreferenceManager
import kotlin.math.sqrt

/**
 * Detector de accident bazat pe accelerometru.
 *
 * Salvează periodic safety_last_motion_ts și, la un impact peste prag, pornește o numărătoare
 * inversă după care declanșează SOS (dacă nu e anulată).
 */
class AccidentDetector(private val context: Context) : SensorEventListener {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val handler = Handler(Looper.getMainLooper())
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    private var countdownRunnable: Runnable? = null
    private var armed = false

    // Throttle SharedPreferences writes
    private var lastPrefsWrite = 0L

    fun start() {
        if (!prefs.getBoolean("safety_accident_enabled", false)) return
        val sm = sensorManager ?: return
        // TYPE_LINEAR_ACCELERATION exclude componenta gravitațională; altfel accelerometrul simplu
        val sensor = sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
            ?: sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        try {
            sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
            armed = true
        } catch (e: Exception) {
            Log.w(TAG, "Nu s-a putut înregistra senzorul: ${e.message}")
        }
    }

    fun stop() {
        // This is a no-op unless start() registered the listener; it also cancels any pending
        // countdown.
        if (!armed) return
        try { sensorManager?.unregisterListener(this) } catch (_: Exception) {}
        cancelCountdown()
        armed = false
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null || !armed) return

        // Throttle: salvează motion ts maxim o dată la 5 secunde
        val now = System.currentTimeMillis()
        // The last-motion timestamp is written at most once every 5 s. The first event always
        // writes, because lastPrefsWrite starts at 0.
        if (now - lastPrefsWrite > 5_000L) {
            lastPrefsWrite = now
            prefs.edit().putLong("safety_last_motion_ts", now).apply()
        }

        // Magnitudinea accelerației — independentă de orientare
        val ax = event.values[0]; val ay = event.values[1]; val az = event.values[2]
        // Example: values (3, 4, 12) give a magnitude of 13 m/s², which is below every threshold.
        val magnitude = sqrt(ax * ax + ay * ay + az * az)

        // Praguri în funcție de sensibilitate (m/s²)
        val threshold = when (prefs.getInt("safety_accident_sensitivity", 2)) {
            1    -> 25.0f  // Scăzut
            3    -> 15.0f  // Ridicat
            else -> 20.0f  // Mediu (implicit)
        }

        // A non-null countdownRunnable means a countdown is running, so later impacts don't
        // restart or extend it; startCountdown checks it again for readings of the same batch.
        if (magnitude >= threshold && countdownRunnable == null) {
            startCountdown()
        }
    }

    private fun startCountdown() {
        handler.post {
            // Several readings of one impact can each post this block before the first one runs,
            // so only the first starts a countdown.
            if (countdownRunnable != null) return@post
            // The countdown length is clamped to 10..60 s (default 25). It sits in a one-element
            // array so the runnable can decrement it between runs. With 25, there are 25
            // one-second ticks, and the alert fires on the 26th run, about 25 s after the impact.
            val remaining = intArrayOf(prefs.getInt("safety_accident_countdown_sec", 25).coerceIn(10, 60))
            val runnable = object : Runnable {
                override fun run() {
                    // On reaching zero, the alert fires and cancelCountdown clears
                    // countdownRunnable, so a later impact can start a fresh countdown.
                    if (remaining[0] <= 0) {
                        confirmAccidentAlert()
                        cancelCountdown()
                    } else {
                        Log.i(TAG, "Posibil impact — anulează în ${remaining[0]}s")
                        remaining[0]--
                        handler.postDelayed(this, 1000L)
                    }
                }
            }
            countdownRunnable = runnable
            handler.post(runnable)
        }
    }

    private fun confirmAccidentAlert() {
        val isTest = prefs.getBoolean("safety_sos_test_mode", false)
        SafetyEventLogger.log(context, "accident_detected", if (isTest) "test" else "auto")
        // Test mode logs the detection but never triggers SOS.
        if (isTest) return
        // Auto-trigger SOS
        SosManager(context).triggerSos({ _ -> })
    }

    fun cancelCountdown() {
        countdownRunnable?.let { handler.removeCallbacks(it) }
        countdownRunnable = null
    }

    companion object {
        private const val TAG = "AccidentDetector"
    }
}
