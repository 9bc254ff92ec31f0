/*
 * Drives the GPS tracking tab, where the user starts and stops the tracking service, picks a
 * reporting interval and sees the current state. All state lives in default SharedPreferences:
 * "status" says whether tracking is on, "interval" holds seconds as a string, and "id" and "url"
 * are shown on screen and used for the stop notice. Starting goes through a chain of permission
 * requests whose answers come back in onRequestPermissionsResult, which re-enters
 * startTrackingService with the location result. updateUi redraws everything from preferences and
 * is called after each change, on resume and after each permission answer.
 */
package org.pelsavan.client

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

/**
 * Tab Tracking GPS — pornire/oprire serviciu, interval, status conexiune.
 */
class TrackingFragment : Fragment() {

    /**
     * Assigned in onViewCreated, so every method that reads it must run after the view exists.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * True while a background-location or battery-optimization request is pending, so onResume
     * asks for the battery exception again when the user comes back.
     */
    private var requestingPermissions = false

    /**
     * Only used below Android S, where a repeating alarm wakes AutostartReceiver.
     */
    private var alarmManager: AlarmManager? = null
    private var alarmIntent: PendingIntent? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_tracking, container, false)

    /**
     * Wires the buttons, builds the alarm PendingIntent and seeds a default interval before the
     * first draw.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())

        val context = requireActivity()
        alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(activity, AutostartReceiver::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // From Android S a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
        // there.
        val flagUpdate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        else PendingIntent.FLAG_UPDATE_CURRENT
        alarmIntent = PendingIntent.getBroadcast(activity, 0, intent, flagUpdate)

        view.findViewById<Button>(R.id.btn_toggle_tracking).setOnClickListener {
            // The "status" preference is the only record of whether tracking is on, so the button
            // acts as start or stop depending on it, and stopping asks for confirmation first.
            if (sharedPreferences.getBoolean("status", false)) {
                AlertDialog.Builder(requireContext())
                    .setTitle("Oprește tracking GPS")
                    .setMessage("Vrei să oprești serviciul de localizare? Nu vei mai apărea pe hartă și SOS va fi dezactivat.")
                    .setPositiveButton("Oprește") { _, _ ->
                        stopTrackingService()
                        updateUi()
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            } else {
                startTrackingService(true, false)
            }
        }

        view.findViewById<Button>(R.id.btn_interval_child).setOnClickListener {
            // Each preset stores its seconds: 30 here, 300 for the adult button and 10 for the car
            // button, matching the table in refreshIntervalButtons.
            setInterval(view, 30, "Copil — 30s")
        }
        view.findViewById<Button>(R.id.btn_interval_adult).setOnClickListener {
            setInterval(view, 300, "Adult — 5 min")
        }
        view.findViewById<Button>(R.id.btn_interval_car).setOnClickListener {
            setInterval(view, 10, "Mașină — 10s")
        }

        view.findViewById<Button>(R.id.btn_view_status).setOnClickListener {
            startActivity(Intent(requireContext(), StatusActivity::class.java))
        }

        view.findViewById<Button>(R.id.btn_battery_opt_tracking).setOnClickListener {
            BatteryOptimizationHelper().requestException(requireContext())
        }

        // Runs before updateUi so the interval label and highlighted preset reflect a valid value
        // on first display.
        ensureDefaultIntervalPreset()
        updateUi()
    }

    override fun onResume() {
        super.onResume()
        // Re-asks for the battery exception and keeps its Boolean result, so the prompt repeats on
        // each resume until that result is false.
        if (requestingPermissions) {
            requestingPermissions = BatteryOptimizationHelper().requestException(requireContext())
        }
        updateUi()
    }

    private fun updateUi() {
        // Dialog callbacks and permission answers can arrive after the fragment is detached, and
        // requireContext would throw then.
        if (!isAdded) return
        val root = view ?: return

        val isActive = sharedPreferences.getBoolean("status", false)
        val deviceId = sharedPreferences.getString("id", "") ?: ""
        val serverUrl = sharedPreferences.getString("url", "") ?: ""

        val btnToggle = root.findViewById<Button>(R.id.btn_toggle_tracking)
        val tvStatus = root.findViewById<TextView>(R.id.tv_service_status)
        val tvDesc = root.findViewById<TextView>(R.id.tv_service_desc)
        val tvId = root.findViewById<TextView>(R.id.tv_device_id)
        val tvUrl = root.findViewById<TextView>(R.id.tv_server_url)
        val card = root.findViewById<CardView>(R.id.card_status)

        if (isActive) {
            tvStatus.text = "Serviciu ACTIV"
            tvStatus.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_green_dark))
            tvDesc.text = "Locația ta este trimisă la server. Familia te poate vedea pe hartă."
            btnToggle.text = "Oprește Tracking GPS"
            btnToggle.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#CC0000"))
            card.setCardBackgroundColor(Color.parseColor("#E8F5E9"))
        } else {
            tvStatus.text = "Serviciu OPRIT"
            tvStatus.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.darker_gray))
            tvDesc.text = "Locația nu este trimisă. Nu ești vizibil pe hartă. SOS indisponibil."
            btnToggle.text = "Pornește Tracking GPS"
            btnToggle.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#2E7D32"))
            card.setCardBackgroundColor(Color.parseColor("#FFF8E1"))
        }

        // A blank or missing value is shown as "Nesetat" rather than an empty field.
        tvId.text = deviceId.ifBlank { "Nesetat" }
        tvUrl.text = serverUrl.ifBlank { "Nesetat" }

        refreshIntervalUi(root)
    }

    /**
     * Replaces a missing, non-numeric or non-positive interval with "300": for example "abc"
     * parses to null, becomes -1 and is overwritten, while "30" is kept.
     */
    private fun ensureDefaultIntervalPreset() {
        val saved = sharedPreferences.getString("interval", null)
        val sec = saved?.toIntOrNull() ?: -1
        if (saved != null && sec > 0) return
        sharedPreferences.edit().putString("interval", "300").apply()
    }

    private fun refreshIntervalUi(root: View) {
        val sec = sharedPreferences.getString("interval", "0")?.toIntOrNull() ?: 0
        root.findViewById<TextView>(R.id.tv_interval_current).text = when {
            // Seconds are shown in the largest whole unit with integer division, so 300 shows "5
            // min", 90 shows "1 min" and 7200 shows "2h"; zero or an unparsable value shows the
            // implicit label.
            sec <= 0 -> "Curent: implicit (60s)"
            sec < 60 -> "Curent: ${sec}s"
            sec < 3600 -> "Curent: ${sec / 60} min"
            else -> "Curent: ${sec / 3600}h"
        }
        refreshIntervalButtons(root, sec)
    }

    private fun refreshIntervalButtons(root: View, activeSec: Int) {
        val inactiveText = Color.parseColor("#424242")
        val presets = listOf(
            R.id.btn_interval_child to 30,
            R.id.btn_interval_adult to 300,
            R.id.btn_interval_car to 10,
        )
        presets.forEach { (id, sec) ->
            val btn = root.findViewById<Button>(id)
            // A preset is highlighted only on an exact match, so a stored 60 highlights none of
            // the three buttons.
            val active = activeSec == sec
            // Clearing the tint lets the preset drawable show its own colours.
            btn.backgroundTintList = null
            btn.setBackgroundResource(
                if (active) R.drawable.interval_preset_active else R.drawable.interval_preset_inactive
            )
            btn.setTextColor(
                if (active) Color.WHITE else inactiveText
            )
        }
    }

    private fun setInterval(root: View, secs: Int, label: String) {
        sharedPreferences.edit()
            .putString("interval", secs.toString())
            .apply()
        refreshIntervalUi(root)
        Toast.makeText(requireContext(), "✅ Interval setat: $label", Toast.LENGTH_SHORT).show()
        // While tracking is on, the service is stopped and started again after the new value has
        // been written.
        if (sharedPreferences.getBoolean("status", false)) {
            requireActivity().stopService(Intent(activity, TrackingService::class.java))
            ContextCompat.startForegroundService(
                requireContext(), Intent(activity, TrackingService::class.java)
            )
        }
    }

    /**
     * Called with permission=true from the button, which checks location itself, and with
     * permission=false from onRequestPermissionsResult, where initialPermission carries the user's
     * answer.
     */
    private fun startTrackingService(permission: Boolean, initialPermission: Boolean) {
        var init = initialPermission
        if (permission) {
            init = ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            // Neither fine nor coarse location is granted, so the request is shown and this call
            // ends; the flow resumes in onRequestPermissionsResult.
            if (!init) {
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ),
                    PERM_LOCATION
                )
                return
            }
        }
        if (init) {
            // Each start writes a fixed server base into "url", which stopTrackingService later
            // reads to build its stop notice.
            sharedPreferences.edit().putString("url", "https://gps.server.example/osmand").apply()

            // The notification and SMS requests do not block. The service starts whatever the user
            // answers. A request made while another is pending is refused, so when notifications
            // are asked for, SMS is asked for once their answer comes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    PERM_NOTIFICATIONS
                )
            } else if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf(Manifest.permission.SEND_SMS),
                    PERM_SMS
                )
            }

            // Written right after the non-blocking requests, so the flag is set and the service
            // started whatever the user answers.
            sharedPreferences.edit().putBoolean("status", true).apply()
            ContextCompat.startForegroundService(
                requireContext(), Intent(activity, TrackingService::class.java)
            )
            WatchdogReceiver.schedule(requireContext())
            // Below Android S a repeating inexact alarm broadcasts to AutostartReceiver, first
            // after 15 seconds and then about every 15 seconds.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                alarmManager!!.setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    15000L,
                    15 * DateUtils.SECOND_IN_MILLIS,
                    alarmIntent
                )
            }
            // From Android Q background location is a separate grant, so a dialog explains it
            // before the request is made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
            ) {
                // Set before the dialog so onResume follows up with the battery request after the
                // user returns.
                requestingPermissions = true
                AlertDialog.Builder(requireContext())
                    .setTitle("Locație în fundal")
                    .setMessage("Permite locația permanentă (tot timpul) pentru ca tracking-ul să funcționeze când telefonul e blocat.")
                    .setPositiveButton("Setează") { _, _ ->
                        ActivityCompat.requestPermissions(
                            requireActivity(),
                            arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                            PERM_BG_LOCATION
                        )
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            } else {
                // When background location needs no request, the battery exception is asked for
                // now and its result decides whether onResume asks again.
                requestingPermissions = BatteryOptimizationHelper().requestException(requireContext())
            }
            updateUi()
        } else {
            // Location was refused, so status is forced off and the screen shows the stopped
            // state.
            sharedPreferences.edit().putBoolean("status", false).apply()
            updateUi()
        }
    }

    /**
     * Undoes a start: cancels the pre-S alarm, clears the flag, stops the service, then reports
     * the stop to the server.
     */
    private fun stopTrackingService() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            alarmManager!!.cancel(alarmIntent)
        }
        // TrackingJobService.onStartJob checks this flag, so once it is false the job no longer
        // restarts the service or reschedules itself.
        sharedPreferences.edit().putBoolean("status", false).apply()
        requireActivity().stopService(Intent(activity, TrackingService::class.java))

        // Runs on its own thread because Android forbids network calls on the main thread.
        Thread {
            try {
                val id = sharedPreferences.getString("id", "") ?: ""
                val base = sharedPreferences.getString("url", "") ?: ""
                // The notice is sent only when both id and url are set; for id "7" the request
                // goes to url +
                // "/?id=7&timestamp=<seconds>&lat=0&lon=0&speed=0&bearing=0&altitude=0&accuracy=0&alarm=serviceStopped".
                if (id.isNotBlank() && base.isNotBlank()) {
                    val ts = System.currentTimeMillis() / 1000
                    val url = base + "/?id=" + id + "&timestamp=" + ts +
                        "&lat=0&lon=0&speed=0&bearing=0&altitude=0&accuracy=0&alarm=serviceStopped"
                    val conn = FamilyApi.openConn(url)
                    // Five-second connect and read limits bound how long the thread can wait.
                    conn.connectTimeout = 5000
                    conn.readTimeout = 5000
                    conn.requestMethod = "GET"
                    conn.connect()
                    // Opening and closing the response stream makes the GET complete; any
                    // exception is caught and ignored after the local stop is already done.
                    conn.inputStream.close()
                }
            } catch (e: Exception) {}
        }.start()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        // Only the location request restarts the start flow. The notification answer also asks
        // for SMS when it is missing; the other request codes just refresh the UI.
        if (requestCode == PERM_LOCATION) {
            // Only grantResults[0], the fine-location answer, is checked: with coarse granted and
            // fine denied this passes false and status ends up off.
            startTrackingService(
                false,
                grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            )
        }
        if (requestCode == PERM_NOTIFICATIONS &&
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.SEND_SMS), PERM_SMS)
        }
        updateUi()
    }

    /**
     * Request codes that tell the permission answers apart in onRequestPermissionsResult; answers
     * to PERM_BG_LOCATION and PERM_SMS only lead to a UI refresh.
     */
    companion object {
        private const val PERM_LOCATION = 2
        private const val PERM_BG_LOCATION = 3
        private const val PERM_NOTIFICATIONS = 4
        private const val PERM_SMS = 5
    }
}
