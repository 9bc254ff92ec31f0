/*
 * Runs the home screen: it shows whether tracking is on and the last battery level, and offers an
 * SOS button and a grid of check-in buttons that each send an SMS. Each action first checks its
 * permission. If the permission is missing, the action asks for it with its own request code, and
 * the outcome must be passed back through onSmsPermissionResult, which resumes the right action.
 * Tracking state, battery level, auto-call settings and the "already asked" flags all live in the
 * default SharedPreferences. Results from CheckinManager and SosManager are re-posted to a
 * main-thread Handler before any view is touched. A successful SOS also schedules an automatic
 * call 2 s later.
 */
package org.pelsavan.client

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

class HomeFragment : Fragment() {

    /**
     * The request codes tell onSmsPermissionResult which action to resume, and PERMISSION_CALL is
     * routed there as well. pendingCheckinLocation lives in the companion object, so it is shared
     * by every instance of this fragment and outlives a recreated view within the same process.
     */
    companion object {
        private const val PERMISSION_SMS = 10
        private const val PERMISSION_SMS_CANCEL = 11
        private const val PERMISSION_SMS_CHECKIN = 12
        private const val PERMISSION_CALL = 13

        // Locatia pending de trimis dupa cerere permisiune
        private var pendingCheckinLocation: CheckinManager.CheckinLocation? = null
    }

    /**
     * These are assigned in onViewCreated, so no method that touches them may run before it.
     */
    private lateinit var sosManager: SosManager
    private lateinit var btnSos: Button
    private lateinit var tvSosStatus: TextView
    private lateinit var tvTrackingStatus: TextView
    private lateinit var tvBattery: TextView
    private lateinit var tvCheckinFeedback: TextView
    private lateinit var gridCheckin: GridLayout

    /**
     * Every result callback and every delayed step (hiding feedback after 4000 ms, auto-call after
     * 2000 ms) goes through this main-looper Handler, so views are only changed on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Only the "status" key triggers a refresh, so a new "last_battery" value appears only when
     * status changes or on the next onResume. Keeping the listener in a field matters because
     * SharedPreferences holds listeners only weakly. The isAdded check stops refreshes on a
     * detached fragment.
     */
    private val trackingStatusListener =
        android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "status" && isAdded) {
                updateTrackingStatus()
                updateSosUi()
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Views are bound before buildCheckinButtons and setupSosButton run, because both use them
        // at once.
        sosManager = SosManager(requireContext())

        btnSos = view.findViewById(R.id.btn_sos)
        tvSosStatus = view.findViewById(R.id.tv_sos_status)
        tvTrackingStatus = view.findViewById(R.id.tv_tracking_status)
        tvBattery = view.findViewById(R.id.tv_battery)
        tvCheckinFeedback = view.findViewById(R.id.tv_checkin_feedback)
        gridCheckin = view.findViewById(R.id.grid_checkin)

        buildCheckinButtons()
        setupSosButton()
        updateTrackingStatus()
    }

    /**
     * isSosActive comes from sosManager rather than from a watched preference, so the SOS UI is
     * re-read every time the screen returns.
     */
    override fun onResume() {
        super.onResume()
        updateSosUi()
        updateTrackingStatus()
    }

    /**
     * The listener is active only between onStart and onStop, and registration and removal must
     * stay paired to this lifecycle.
     */
    override fun onStart() {
        super.onStart()
        PreferenceManager
            .getDefaultSharedPreferences(requireContext())
            .registerOnSharedPreferenceChangeListener(trackingStatusListener)
    }

    override fun onStop() {
        super.onStop()
        PreferenceManager
            .getDefaultSharedPreferences(requireContext())
            .unregisterOnSharedPreferenceChangeListener(trackingStatusListener)
    }

    // -------------------------------------------------------------------------
    // Check-in: construim butoanele dinamic in grilă 2 coloane
    // -------------------------------------------------------------------------

    private fun buildCheckinButtons() {
        // Clearing the grid first means a second call replaces the buttons instead of adding
        // duplicates.
        gridCheckin.removeAllViews()
        val colors = listOf("#1976D2", "#2E7D32", "#F57C00", "#6A1B9A")
        // Buttons fill two columns row by row: index 3 gives col 1, row 1, and index 4 gives col
        // 0, row 2. Colours cycle through the four entries by i % 4, so a fifth location reuses
        // the first colour.
        CheckinManager.DEFAULT_LOCATIONS.forEachIndexed { i, location ->
            val col = i % 2
            val row = i / 2
            val params = GridLayout.LayoutParams().apply {
                // A width of 0 with column weight 1f makes both columns share the grid width
                // equally.
                width = 0
                height = GridLayout.LayoutParams.WRAP_CONTENT
                columnSpec = GridLayout.spec(col, 1, GridLayout.FILL, 1f)
                rowSpec = GridLayout.spec(row, 1, GridLayout.FILL, 1f)
                setMargins(6, 6, 6, 6)
            }
            val btn = Button(requireContext()).apply {
                text = "${location.emoji} ${location.label}"
                textSize = 12f
                setTextColor(android.graphics.Color.WHITE)
                backgroundTintList = android.content.res.ColorStateList.valueOf(
                    Color.parseColor(colors[i % colors.size])
                )
                layoutParams = params
                setPadding(8, 12, 8, 12)
                stateListAnimator = null
                setOnClickListener { onCheckinClicked(location) }
            }
            gridCheckin.addView(btn)
        }
    }

    /**
     * With permission already granted, the check-in is sent at once. Otherwise the location is
     * parked in pendingCheckinLocation and sent later from onSmsPermissionResult under
     * PERMISSION_SMS_CHECKIN.
     */
    private fun onCheckinClicked(location: CheckinManager.CheckinLocation) {
        val ctx = requireContext()
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.SEND_SMS)
            == PackageManager.PERMISSION_GRANTED
        ) {
            doCheckin(location)
        } else {
            pendingCheckinLocation = location
            ActivityCompat.requestPermissions(
                requireActivity(),
                arrayOf(Manifest.permission.SEND_SMS),
                PERMISSION_SMS_CHECKIN
            )
        }
    }

    private fun doCheckin(location: CheckinManager.CheckinLocation) {
        // A progress message is shown straight away. Success or error then replaces it and is
        // hidden 4000 ms later.
        showCheckinFeedback("⏳ Se trimite ${location.label}...")
        CheckinManager.sendCheckin(
            requireContext(), location,
            onSuccess = {
                handler.post {
                    showCheckinFeedback("✅ ${location.emoji} ${location.label} — trimis cu succes!")
                    handler.postDelayed({ hideCheckinFeedback() }, 4000)
                }
            },
            onError = { msg ->
                handler.post {
                    showCheckinFeedback("❌ Eroare: $msg")
                    handler.postDelayed({ hideCheckinFeedback() }, 4000)
                }
            }
        )
    }

    private fun showCheckinFeedback(msg: String) {
        tvCheckinFeedback.text = msg
        tvCheckinFeedback.visibility = View.VISIBLE
    }

    private fun hideCheckinFeedback() {
        tvCheckinFeedback.visibility = View.GONE
    }

    // -------------------------------------------------------------------------
    // SOS
    // -------------------------------------------------------------------------

    private fun setupSosButton() {
        btnSos.setOnClickListener {
            // A disabled tracking service blocks only starting an SOS; an SOS that is already
            // active can still be cancelled through the next branch.
            if (!isTrackingEnabled() && !sosManager.isSosActive) {
                AlertDialog.Builder(requireContext())
                    .setTitle(getString(R.string.sos_service_off_title))
                    .setMessage(getString(R.string.sos_service_off_message))
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                return@setOnClickListener
            }
            if (sosManager.isSosActive) {
                AlertDialog.Builder(requireContext())
                    .setTitle(getString(R.string.sos_cancel_title))
                    .setMessage(getString(R.string.sos_cancel_message))
                    .setPositiveButton(getString(R.string.sos_cancel_confirm)) { _, _ ->
                        requestSmsAndCancel()
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            } else {
                AlertDialog.Builder(requireContext())
                    .setTitle(getString(R.string.sos_confirm_title))
                    .setMessage(getString(R.string.sos_confirm_message))
                    .setPositiveButton(getString(R.string.sos_confirm_ok)) { _, _ ->
                        requestSmsAndTrigger()
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
        }
        updateSosUi()
    }

    /**
     * There are three states, in priority order: active SOS shows the orange label and active
     * status, then tracking off shows a grey button with a hint, else a red button with the status
     * hidden. The isAdded check lets callers such as the preference listener invoke it at any
     * time.
     */
    fun updateSosUi() {
        if (!isAdded) return
        val trackingEnabled = isTrackingEnabled()
        if (sosManager.isSosActive) {
            btnSos.text = getString(R.string.sos_active_label)
            btnSos.backgroundTintList = android.content.res.ColorStateList.valueOf(
                ContextCompat.getColor(requireContext(), android.R.color.holo_orange_dark)
            )
            tvSosStatus.text = getString(R.string.sos_active_status)
            tvSosStatus.visibility = View.VISIBLE
        } else if (!trackingEnabled) {
            btnSos.text = getString(R.string.sos_button_label)
            btnSos.backgroundTintList = android.content.res.ColorStateList.valueOf(
                ContextCompat.getColor(requireContext(), android.R.color.darker_gray)
            )
            tvSosStatus.text = getString(R.string.sos_service_off_hint)
            tvSosStatus.visibility = View.VISIBLE
        } else {
            btnSos.text = getString(R.string.sos_button_label)
            btnSos.backgroundTintList = android.content.res.ColorStateList.valueOf(
                ContextCompat.getColor(requireContext(), R.color.sos_red)
            )
            tvSosStatus.visibility = View.GONE
        }
    }

    private fun updateTrackingStatus() {
        if (!isAdded) return
        val enabled = isTrackingEnabled()

        // Setăm background-ul drawable pe indicatorul tv_tracking_dot
        view?.findViewById<View>(R.id.tv_tracking_dot)?.background =
            ContextCompat.getDrawable(
                requireContext(),
                if (enabled) R.drawable.dot_active else R.drawable.dot_inactive
            )

        tvTrackingStatus.text = if (enabled) "Tracking activ" else "Tracking oprit"
        tvTrackingStatus.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (enabled) android.R.color.holo_green_dark else android.R.color.darker_gray
            )
        )
        val pref = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // A default of -1 marks "never reported" and leaves the battery text empty; for example, 0
        // still shows "🔋 0%".
        val battery = pref.getInt("last_battery", -1)
        tvBattery.text = if (battery >= 0) "🔋 $battery%" else ""
    }

    /**
     * The boolean "status" key is the only test for whether tracking is on. If it was never
     * written, it reads as off.
     */
    private fun isTrackingEnabled(): Boolean =
        PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getBoolean("status", false)

    /**
     * shouldShowRequestPermissionRationale returns false both before the first request and after a
     * permanent denial. The stored "perm_sms_asked" flag tells these apart: if we already asked
     * and get no rationale, the user is sent to app settings. On a first request the flag is set
     * before asking.
     */
    private fun requestSmsAndTrigger() {
        val ctx = requireContext()
        if (PermissionHelper.hasSms(ctx)) {
            triggerSos()
            return
        }
        if (shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)) {
            ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.SEND_SMS), PERMISSION_SMS)
            return
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        if (prefs.getBoolean("perm_sms_asked", false)) {
            PermissionHelper.openAppSettings(ctx, "SMS",
                "Family Safety are nevoie de permisiunea SMS pentru a trimite alerta SOS familiei tale. Activează-o din Setări.")
            return
        }
        prefs.edit().putBoolean("perm_sms_asked", true).apply()
        ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.SEND_SMS), PERMISSION_SMS)
    }

    /**
     * This repeats the SOS permission flow but resumes doCancel under PERMISSION_SMS_CANCEL. It
     * shares the "perm_sms_asked" flag, so asking once for either action counts for both.
     */
    private fun requestSmsAndCancel() {
        val ctx = requireContext()
        if (PermissionHelper.hasSms(ctx)) {
            doCancel()
            return
        }
        if (shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)) {
            ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.SEND_SMS), PERMISSION_SMS_CANCEL)
            return
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        if (prefs.getBoolean("perm_sms_asked", false)) {
            PermissionHelper.openAppSettings(ctx, "SMS",
                "Family Safety are nevoie de permisiunea SMS. Activează-o din Setări.")
            return
        }
        prefs.edit().putBoolean("perm_sms_asked", true).apply()
        ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.SEND_SMS), PERMISSION_SMS_CANCEL)
    }

    /**
     * requireContext throws if the fragment is detached, so this must only be called while it is
     * attached. A denial for any code leads to the settings screen with a message for that action.
     */
    fun onSmsPermissionResult(requestCode: Int, granted: Boolean) {
        val ctx = requireContext()
        when (requestCode) {
            PERMISSION_SMS -> {
                if (granted) triggerSos()
                else PermissionHelper.openAppSettings(ctx, "SMS",
                    "Fără permisiunea SMS, alerta SOS nu poate fi trimisă familiei. Activează-o din Setări.")
            }
            PERMISSION_SMS_CANCEL -> {
                if (granted) doCancel()
                else PermissionHelper.openAppSettings(ctx, "SMS",
                    "Fără permisiunea SMS, confirmarea anulării SOS nu poate fi trimisă. Activează-o din Setări.")
            }
            PERMISSION_SMS_CHECKIN -> {
                // If no location is pending, for example after the process was recreated, a grant
                // sends nothing.
                if (granted) pendingCheckinLocation?.let { doCheckin(it) }
                else PermissionHelper.openAppSettings(ctx, "SMS",
                    "Fără permisiunea SMS, check-in-ul nu poate fi trimis familiei. Activează-o din Setări.")
                // The pending location is cleared on both grant and denial, so a later result
                // cannot resend an old check-in.
                pendingCheckinLocation = null
            }
            PERMISSION_CALL -> {
                if (granted) {
                    // No number is stored across the permission request; the first SOS recipient
                    // is read again, and nothing is dialled if there is none.
                    val contact = ContactsManager.getSosRecipients(ctx).firstOrNull()
                    if (contact != null) doCall(contact.phone)
                } else {
                    PermissionHelper.openAppSettings(ctx, "Apeluri telefonice",
                        "Fără permisiunea de apel, telefonul nu poate suna automat la SOS. Activează-o din Setări.")
                }
            }
        }
    }

    private fun triggerSos() {
        sosManager.triggerSos({ success ->
            handler.post {
                // The user may have left the screen before the result came; getString below then
                // has no context.
                if (!isAdded) return@post
                updateSosUi()
                // This is set after updateSosUi because that call may hide tvSosStatus or
                // overwrite its text. A failure shows sos_no_number.
                tvSosStatus.text = getString(if (success) R.string.sos_sent_success else R.string.sos_no_number)
                tvSosStatus.visibility = View.VISIBLE
                // The call starts only after a successful send, 2000 ms later, and
                // initiateAutoCall checks again that the fragment is still attached.
                if (success) handler.postDelayed({ initiateAutoCall() }, 2000)
            }
        })
    }

    /**
     * The gates run in order: attached, "auto_call_sos" (on by default), test mode off, and a
     * first SOS recipient with a non-blank phone. After that comes the same permission flow as
     * SMS, tracked by the separate "perm_call_asked" flag.
     */
    private fun initiateAutoCall() {
        if (!isAdded) return
        val ctx = requireContext()
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        if (!prefs.getBoolean("auto_call_sos", true)) return
        // In SOS test mode nothing reaches the emergency contact, a call included.
        if (prefs.getBoolean(SafetyPreferences.KEY_SOS_TEST_MODE, false)) return
        val contact = ContactsManager.getSosRecipients(ctx).firstOrNull() ?: return
        if (contact.phone.isBlank()) return
        if (PermissionHelper.hasCall(ctx)) {
            doCall(contact.phone)
            return
        }
        if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
            ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.CALL_PHONE), PERMISSION_CALL)
            return
        }
        if (prefs.getBoolean("perm_call_asked", false)) {
            PermissionHelper.openAppSettings(ctx, "Apeluri telefonice",
                "Family Safety are nevoie de permisiunea de apel pentru a suna automat la SOS. Activează-o din Setări.")
            return
        }
        prefs.edit().putBoolean("perm_call_asked", true).apply()
        ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.CALL_PHONE), PERMISSION_CALL)
    }

    /**
     * ACTION_CALL dials without user confirmation and needs CALL_PHONE. Any failure to start the
     * call only changes the status text; the SOS SMS has already been sent by this point.
     */
    private fun doCall(phone: String) {
        try {
            startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$phone")))
        } catch (e: Exception) {
            tvSosStatus.text = "⚠️ Nu s-a putut iniția apelul"
        }
    }

    /**
     * This is reached only once SMS permission is granted. The UI is refreshed right away because
     * no preference listener watches the SOS state.
     */
    private fun doCancel() {
        sosManager.deactivateSos()
        updateSosUi()
    }
}
