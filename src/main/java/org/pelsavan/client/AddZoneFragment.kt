/*
 * Lets the user create or edit a geofence zone with a name, emoji, coordinates, radius and
 * enter/exit notification flags. newInstance puts an optional zone id in the arguments, and
 * onViewCreated reads it back and prefills the fields from the matching stored zone. Coordinates
 * are typed in or taken from the last known location, after a permission flow that goes through
 * TabMainActivity. The emoji comes from a dialog grid. saveZone validates the form, builds a
 * GeofenceZone, passes it to GeofenceZoneManager.addZone and navigates back.
 */
package org.pelsavan.client

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import java.util.Locale

class AddZoneFragment : Fragment() {

    private lateinit var etName: EditText
    private lateinit var tvEmojiSelected: TextView
    private lateinit var etLat: EditText
    private lateinit var etLon: EditText
    private lateinit var etRadius: EditText
    private lateinit var cbEnter: CheckBox
    private lateinit var cbExit: CheckBox

    /**
     * This is the emoji shown for a new zone and kept if the user never opens the picker; in edit
     * mode it is replaced by the stored zone's emoji.
     */
    private var selectedEmoji = "📍"
    private var existingZoneId: String? = null   // non-null = editare, null = adăugare nouă

    companion object {
        private const val ARG_ZONE_ID = "zone_id"

        /**
         * Creează o instanță; cu zoneId non-null deschide zona existentă pentru editare.
         */
        fun newInstance(zoneId: String? = null): AddZoneFragment {
            val fragment = AddZoneFragment()
            val args = Bundle()
            // A null zoneId is stored as a null entry, so getString returns null later and the
            // fragment opens in add mode.
            args.putString(ARG_ZONE_ID, zoneId)
            fragment.arguments = args
            return fragment
        }

        private val EMOJI_LIST = listOf(
            "🏠", "🏫", "🏥", "🏢", "🏖️", "🏋️", "🛒", "📍",
            "⚽", "🎪", "🚗", "✈️", "🚂", "🚲", "🚶", "👨‍👩‍👧",
            "👶", "👴", "👵", "👨‍💼", "🌳", "⛪", "🏗️", "🏛️", "🏨"
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_zone, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialize views
        etName = view.findViewById(R.id.et_zone_name)
        tvEmojiSelected = view.findViewById(R.id.tv_emoji_selected)
        etLat = view.findViewById(R.id.et_zone_lat)
        etLon = view.findViewById(R.id.et_zone_lon)
        etRadius = view.findViewById(R.id.et_zone_radius)
        cbEnter = view.findViewById(R.id.cb_notify_enter)
        cbExit = view.findViewById(R.id.cb_notify_exit)

        existingZoneId = arguments?.getString(ARG_ZONE_ID)
        if (existingZoneId != null) {
            // If no stored zone has this id, the fields stay blank and the emoji label is not set,
            // but existingZoneId stays non-null, so a save still reuses that id.
            val zone = GeofenceZoneManager.getZones(requireContext()).firstOrNull { it.id == existingZoneId }
            if (zone != null) {
                etName.setText(zone.name)
                selectedEmoji = zone.emoji
                tvEmojiSelected.text = zone.emoji
                etLat.setText(zone.lat.toString())
                etLon.setText(zone.lon.toString())
                etRadius.setText(zone.radiusMeters.toString())
                cbEnter.isChecked = zone.notifyEnter
                cbExit.isChecked = zone.notifyExit
            }
        } else {
            // Set default emoji for new zones
            tvEmojiSelected.text = selectedEmoji
        }

        // Setup emoji picker button
        view.findViewById<Button>(R.id.btn_pick_emoji).setOnClickListener {
            showEmojiPicker()
        }

        // GPS button
        view.findViewById<Button>(R.id.btn_use_gps).setOnClickListener {
            requestGpsLocation()
        }

        // Save button
        view.findViewById<Button>(R.id.btn_save_zone).setOnClickListener {
            saveZone()
        }

        // Cancel button (simplu back)
        view.findViewById<Button>(R.id.btn_cancel_zone).setOnClickListener {
            // Navigate back to previous fragment
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
    }

    /**
     * Arată un dialog cu un grid de emoji-uri disponibile.
     */
    private fun showEmojiPicker() {
        val context = requireContext()

        // Create emoji grid
        val gridView = GridLayout(context).apply {
            // Five columns lay out the 25 entries of EMOJI_LIST as five rows.
            columnCount = 5
            setPadding(24, 24, 24, 24)
        }

        // The dialog is built before the emoji views so each click listener can capture it and
        // dismiss it after recording the choice.
        val dialog = AlertDialog.Builder(context)
            .setTitle("Alege un emoji")
            .setView(gridView)
            .setNegativeButton("Anuleaza", null)
            .create()

        // Add emoji buttons
        for (emoji in EMOJI_LIST) {
            val tv = TextView(context).apply {
                text = emoji
                textSize = 32f
                gravity = android.view.Gravity.CENTER
                // Each cell is 64dp converted to pixels; at a density of 2.0 that gives 128 px.
                // The 8 px margins below are raw pixels and are not scaled.
                val size = (64 * resources.displayMetrics.density).toInt()
                layoutParams = GridLayout.LayoutParams().apply {
                    width = size
                    height = size
                    setMargins(8, 8, 8, 8)
                }
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                isClickable = true
                isFocusable = true
                setOnClickListener {
                    selectedEmoji = emoji
                    tvEmojiSelected.text = emoji
                    dialog.dismiss()
                }
            }
            gridView.addView(tv)
        }

        dialog.show()
    }

    /**
     * Cere permisiunea de locatie (daca nu e acordata) si preia coordonatele.
     */
    private fun requestGpsLocation() {
        val context = requireContext()
        val perm = android.Manifest.permission.ACCESS_FINE_LOCATION
        // There are three paths: if the permission is granted, fill the coordinates; if it was
        // asked before and no rationale is due, send the user to app settings; otherwise request
        // it.
        if (ContextCompat.checkSelfPermission(context, perm) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED) {
            fillGpsCoords()
        } else if (!shouldShowRequestPermissionRationale(perm) &&
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean("perm_location_asked", false)) {
            PermissionHelper.openAppSettings(context, "Locatie",
                "Ai refuzat accesul la locatie. Activeaza permisiunea din Setari si revino.")
        } else {
            // The flag is written before the request so that a later tap, after a permanent
            // refusal, takes the settings path.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("perm_location_asked", true).apply()
            (requireActivity() as TabMainActivity).requestLocationPermission { granted ->
                when {
                    granted -> fillGpsCoords()
                    // After a denial with no rationale due, the system will not show the prompt
                    // again, so settings is the only way to grant access.
                    !shouldShowRequestPermissionRationale(perm) ->
                        PermissionHelper.openAppSettings(context, "Locatie",
                            "Fara acces la locatie nu poti prelua coordonatele GPS. Activeaza permisiunea din Setari.")
                    else -> android.widget.Toast.makeText(context,
                        "Permisiunea de locatie este necesara", android.widget.Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Both callers reach this only after ACCESS_FINE_LOCATION is reported as granted.
     */
    @SuppressLint("MissingPermission")
    private fun fillGpsCoords() {
        val ctx = requireContext()
        val lm = ctx.getSystemService(android.content.Context.LOCATION_SERVICE) as android.location.LocationManager
        // Only a cached fix is read, GPS first and then network, and no new location is requested.
        // It can be old, or null if neither provider has one, which leads to the help dialog.
        val loc = lm.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER)
            ?: lm.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER)
        if (loc != null) {
            // Locale.US forces a dot as the decimal separator, so the value parses again in
            // saveZone on any device locale.
            etLat.setText(String.format(Locale.US, "%.6f", loc.latitude))
            etLon.setText(String.format(Locale.US, "%.6f", loc.longitude))
            android.widget.Toast.makeText(ctx, "Coordonate GPS preluate", android.widget.Toast.LENGTH_SHORT).show()
        } else {
            AlertDialog.Builder(ctx)
                .setTitle("GPS indisponibil")
                .setMessage("Nu s-a putut obtine locatia curenta.\n\n" +
                    "Asigura-te ca:\n" +
                    "- Locatia este activata in setarile telefonului\n" +
                    "- Esti afara sau langa fereastra\n" +
                    "- Astepti cateva secunde si incerci din nou")
                .setPositiveButton("Deschide Setari Locatie") { _, _ ->
                    ctx.startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                .setNegativeButton("Inchide", null)
                .show()
        }
    }

    /**
     * Salveaza zona cu datele introduse si revine la ecranul anterior.
     */
    private fun saveZone() {
        val context = requireContext()
        val name = etName.text.toString().trim()
        // A comma is turned into a dot, so "44,4268" parses as 44.4268. Text that still does not
        // parse becomes null and is rejected below.
        val lat = etLat.text.toString().trim().replace(',', '.').toDoubleOrNull()
        val lon = etLon.text.toString().trim().replace(',', '.').toDoubleOrNull()
        // The radius must be a whole number; "200.5" gives null from toIntOrNull and fails the
        // check below.
        val radius = etRadius.text.toString().trim().toIntOrNull()

        // Validari
        if (name.isBlank()) {
            etName.error = "Numele zonei este obligatoriu"
            etName.requestFocus()
            return
        }
        if (lat == null || lon == null) {
            Toast.makeText(context, "Completeaza coordonatele GPS sau foloseste butonul GPS", Toast.LENGTH_LONG).show()
            return
        }
        // A radius under 50 is rejected here, while large values pass and are clamped when the
        // zone is built: 8000 is stored as 5000.
        if (radius == null || radius < 50) {
            etRadius.error = "Introdu raza in metri (minim 50m, recomandat 200m)"
            etRadius.requestFocus()
            return
        }

        // In edit mode the existing id is kept so addZone replaces that zone; a new zone gets an
        // id from the current time in milliseconds.
        val zoneId = existingZoneId ?: "zone_${System.currentTimeMillis()}"
        val zone = GeofenceZone(
            id = zoneId,
            name = name,
            emoji = selectedEmoji,
            lat = lat,
            lon = lon,
            radiusMeters = radius.coerceIn(50, 5000),
            notifyEnter = cbEnter.isChecked,
            notifyExit = cbExit.isChecked
        )

        // Salveaza zona (adauga sau inlocuieste)
        GeofenceZoneManager.addZone(context, zone)
        // The name in the message is the trimmed value that was saved.
        Toast.makeText(context, "Zona \"$name\" salvata", Toast.LENGTH_SHORT).show()

        // Navigate back
        requireActivity().onBackPressedDispatcher.onBackPressed()
    }
}
