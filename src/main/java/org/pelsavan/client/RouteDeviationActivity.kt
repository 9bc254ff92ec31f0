/*
 * Shows a route-deviation alert for the destination label passed in the intent extra, vibrates and
 * plays the default alarm sound, then waits up to 20 seconds for an answer. Each outcome (OK, SOS
 * or timeout) is reported to PlannedRouteManager and then closes the screen; both buttons cancel
 * the countdown first, so a timeout cannot also be reported after the user answers.
 */
package org.pelsavan.client

import android.content.Context
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class RouteDeviationActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_LABEL = "dest_label"
    }

    private var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_route_deviation)

        // Falls back to a generic destination word when the launcher sends no label.
        val destLabel = intent.getStringExtra(EXTRA_LABEL) ?: "destinație"

        findViewById<TextView>(R.id.tv_deviation_title).text =
            "Te-ai abătut de la traseul spre $destLabel"
        findViewById<TextView>(R.id.tv_deviation_sub).text =
            "Ești în siguranță? Ai 20 secunde să răspunzi."

        // Vibrate and play the alarm sound
        try {
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // Vibration only happens on API 26 and newer, so older devices get just the sound. Any
            // failure in this block is swallowed, so the buttons and countdown still get set up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(800, VibrationEffect.DEFAULT_AMPLITUDE))
            }
            val notify = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            RingtoneManager.getRingtone(this, notify)?.play()
        } catch (_: Exception) {}

        findViewById<Button>(R.id.btn_deviation_ok).setOnClickListener {
            // Cancelling before reporting keeps onFinish from also reporting a timeout after the
            // user has answered.
            timer?.cancel()
            PlannedRouteManager.confirmDivertOk(this)
            finish()
        }
        findViewById<Button>(R.id.btn_deviation_sos).setOnClickListener {
            timer?.cancel()
            PlannedRouteManager.confirmDeviationSos(this)
            finish()
        }

        // 20-second countdown, then report the timeout
        timer = object : CountDownTimer(20_000, 1_000) {
            override fun onTick(ms: Long) {
                // Integer division truncates, so 19,950 ms remaining shows as 19s.
                findViewById<TextView>(R.id.tv_deviation_timer).text = "${ms / 1000}s"
            }
            override fun onFinish() {
                PlannedRouteManager.onDeviationTimeout(this@RouteDeviationActivity)
                finish()
            }
        }.start()
    }

    override fun onDestroy() {
        // A rotated screen starts its own countdown, so the old one must not report a timeout.
        if (isChangingConfigurations) timer?.cancel()
        super.onDestroy()
    }
}
