/*
 * Drives the single SOS button, whose look and click result depend on SosManager.isSosActive and
 * the boolean preference "status", with an active SOS taking precedence. A click opens a
 * confirmation dialog. Confirming goes through a SEND_SMS permission check before SosManager is
 * told to trigger or deactivate. When permission has to be requested, onRequestPermissionsResult
 * resumes the same action, chosen by request code. updateSosUi reruns after each state change and
 * on every resume, and a blank "emergency_number" preference at creation opens a setup dialog.
 */
package org.pelsavan.client

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

class MainActivity : AppCompatActivity() {

    /**
     * Created in onCreate before any UI update, since updateSosUi and the click handler both read
     * isSosActive from it.
     */
    private lateinit var sosManager: SosManager
    private lateinit var btnSos: Button
    private lateinit var tvSosStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main)

        sosManager = SosManager(this)
        btnSos = findViewById(R.id.btn_sos)
        tvSosStatus = findViewById(R.id.tv_sos_status)

        // Prompt dacă numărul de urgență nu e setat
        val emergencyNumber = PreferenceManager.getDefaultSharedPreferences(this)
            .getString("emergency_number", "") ?: ""
        // Null and blank both count as missing, so a number made only of spaces also opens the
        // setup dialog.
        if (emergencyNumber.isBlank()) {
            showEmergencyNumberSetup()
        }

        updateSosUi()

        // updateSosUi keeps the button enabled in every state, so each click lands here and the
        // branches below choose between a blocking notice, a cancel confirmation and a trigger
        // confirmation.
        btnSos.setOnClickListener {
            // Dacă tracking-ul e oprit și SOS-ul nu e activ, blochează cu mesaj
            if (!isTrackingEnabled() && !sosManager.isSosActive) {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.sos_service_off_title))
                    .setMessage(getString(R.string.sos_service_off_message))
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                // Returns without opening any SOS dialog; an already active SOS skips this check,
                // so it can still be cancelled while tracking is off.
                return@setOnClickListener
            }
            if (sosManager.isSosActive) {
                // SOS activ → cere confirmare pentru anulare
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.sos_cancel_title))
                    .setMessage(getString(R.string.sos_cancel_message))
                    .setPositiveButton(getString(R.string.sos_cancel_confirm)) { _, _ ->
                        requestSmsPermissionAndCancel()
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            } else {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.sos_confirm_title))
                    .setMessage(getString(R.string.sos_confirm_message))
                    .setPositiveButton(getString(R.string.sos_confirm_ok)) { _, _ ->
                        requestSmsPermissionAndTrigger()
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        updateSosUi()
    }

    /**
     * Reads the "status" preference on each call and defaults to false when it was never written,
     * so tracking counts as off until something stores true.
     */
    private fun isTrackingEnabled(): Boolean =
        PreferenceManager.getDefaultSharedPreferences(this).getBoolean("status", false)

    /**
     * The order of the when sets precedence: an active SOS shows the active state even with
     * tracking off, then tracking off shows the dimmed gray state, and only otherwise the red
     * ready state hides the status line.
     */
    private fun updateSosUi() {
        val trackingOn = isTrackingEnabled()
        when {
            sosManager.isSosActive -> {
                btnSos.text = getString(R.string.sos_active_label)
                btnSos.backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(this, android.R.color.holo_orange_dark)
                )
                btnSos.alpha = 1f
                btnSos.isEnabled = true
                tvSosStatus.text = getString(R.string.sos_active_status)
                tvSosStatus.visibility = View.VISIBLE
            }
            !trackingOn -> {
                btnSos.text = getString(R.string.sos_button_label)
                btnSos.backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(this, android.R.color.darker_gray)
                )
                btnSos.alpha = 0.5f
                btnSos.isEnabled = true // permite click → afișează dialogul
                tvSosStatus.text = getString(R.string.sos_service_off_hint)
                tvSosStatus.visibility = View.VISIBLE
            }
            else -> {
                btnSos.text = getString(R.string.sos_button_label)
                btnSos.backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(this, R.color.sos_red)
                )
                btnSos.alpha = 1f
                btnSos.isEnabled = true
                tvSosStatus.visibility = View.GONE
            }
        }
    }

    /**
     * With the permission already held the SOS fires at once; otherwise the request carries
     * PERMISSION_SMS, and triggerSos runs later from onRequestPermissionsResult only on a grant.
     */
    private fun requestSmsPermissionAndTrigger() {
        val permission = Manifest.permission.SEND_SMS
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            triggerSos()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(permission), PERMISSION_SMS)
        }
    }

    private fun requestSmsPermissionAndCancel() {
        val permission = Manifest.permission.SEND_SMS
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            doCancel()
        } else {
            // PERMISSION_SMS_CANCEL routes the result to doCancel, which
            // onRequestPermissionsResult calls whatever the grant outcome.
            ActivityCompat.requestPermissions(this, arrayOf(permission), PERMISSION_SMS_CANCEL)
        }
    }

    private fun doCancel() {
        sosManager.deactivateSos()
        updateSosUi()
    }

    /**
     * The callback gets a boolean smsSent (true shows the success string, false the no-number
     * string); runOnUiThread keeps view access on the main thread whichever thread calls back, and
     * this message overwrites the text updateSosUi just set.
     */
    private fun triggerSos() {
        sosManager.triggerSos({ smsSent ->
            runOnUiThread {
                updateSosUi()
                val msg = if (smsSent) getString(R.string.sos_sent_success)
                          else getString(R.string.sos_no_number)
                tvSosStatus.text = msg
                tvSosStatus.visibility = View.VISIBLE
            }
        })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults is checked for emptiness before indexing, since an interrupted request can
        // return an empty array; the cancel branch calls doCancel without reading the result.
        if (requestCode == PERMISSION_SMS &&
            grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            triggerSos()
        } else if (requestCode == PERMISSION_SMS_CANCEL) {
            doCancel()
        }
    }

    private fun showEmergencyNumberSetup() {
        val input = EditText(this).apply {
            hint = getString(R.string.sos_number_hint)
            inputType = android.text.InputType.TYPE_CLASS_PHONE
            setPadding(48, 24, 48, 24)
        }
        // setCancelable(false) stops back presses and outside taps from dismissing the prompt, but
        // saving a blank entry writes nothing, so the prompt returns on the next onCreate.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.sos_setup_title))
            .setMessage(getString(R.string.sos_setup_message))
            .setView(input)
            .setPositiveButton(getString(R.string.sos_setup_save)) { _, _ ->
                val number = input.text.toString().trim()
                if (number.isNotBlank()) {
                    PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("emergency_number", number)
                        .apply()
                }
            }
            .setCancelable(false)
            .show()
    }

    companion object {
        /**
         * Request codes that tell the two SEND_SMS requests apart when their result arrives.
         */
        private const val PERMISSION_SMS = 10
        private const val PERMISSION_SMS_CANCEL = 11
    }
}
