package org.pelsavan.client

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

class GeofenceSettingsFragment : Fragment() {

    private lateinit var listZones: LinearLayout
    private lateinit var tvNoZones: TextView
    private lateinit var switchGeofence: SwitchCompat

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_geofence_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listZones = view.findViewById(R.id.list_zones)
        tvNoZones = view.findViewById(R.id.tv_no_zones)
        switchGeofence = view.findViewById(R.id.switch_geofence)

        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        switchGeofence.isChecked = prefs.getBoolean("geofence_enabled", true)
        switchGeofence.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("geofence_enabled", checked).apply()
            Toast.makeText(requireContext(),
                if (checked) "✅ Geofencing activat" else "🔕 Geofencing dezactivat",
                Toast.LENGTH_SHORT).show()
        }

        view.findViewById<Button>(R.id.btn_add_zone).setOnClickListener {
            (requireActivity() as TabMainActivity).navigateTo(AddZoneFragment.newInstance(null), "Adauga zona")
        }

        refreshZonesList()
    }

    override fun onResume() {
        super.onResume()
        refreshZonesList()
    }

    private fun refreshZonesList() {
        if (!isAdded) return
        listZones.removeAllViews()
        val zones = GeofenceZoneManager.getZones(requireContext())
        if (zones.isEmpty()) {
            tvNoZones.visibility = View.VISIBLE
            return
        }
        tvNoZones.visibility = View.GONE
        for (zone in zones) {
            listZones.addView(buildZoneItem(zone))
        }
    }

    private fun buildZoneItem(zone: GeofenceZone): View {
        val ctx = requireContext()
        val card = CardView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.bottomMargin = 12 }
            radius = 24f; cardElevation = 4f
        }

        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(32, 24, 24, 24)
            gravity = android.view.Gravity.CENTER_VERTICAL
        }

        // Emoji
        val emojiTv = TextView(ctx).apply {
            text = zone.emoji; textSize = 28f
            setPadding(0, 0, 20, 0)
        }

        // Info
        val info = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        val nameTv = TextView(ctx).apply {
            text = zone.name; textSize = 15f
            setTextColor(Color.parseColor("#1A1A1A"))
            setTypeface(null, android.graphics.Typeface.BOLD)
        }
        val coordsTv = TextView(ctx).apply {
            text = "📍 %.4f, %.4f  •  rază ${zone.radiusMeters}m".format(zone.lat, zone.lon)
            textSize = 11f; setTextColor(Color.parseColor("#888888"))
        }
        val notifyTv = TextView(ctx).apply {
            val parts = mutableListOf<String>()
            if (zone.notifyEnter) parts.add("Sosire")
            if (zone.notifyExit) parts.add("Plecare")
            text = if (parts.isNotEmpty()) "🔔 " + parts.joinToString(" + ") else "🔕 Notificări oprite"
            textSize = 11f; setTextColor(Color.parseColor("#1976D2"))
        }
        info.addView(nameTv); info.addView(coordsTv); info.addView(notifyTv)

        // Buton editare
        val editBtn = ImageButton(ctx).apply {
            setImageDrawable(ContextCompat.getDrawable(ctx, android.R.drawable.ic_menu_edit))
            background = null
            setPadding(16, 0, 8, 0)
            setOnClickListener {
                (requireActivity() as TabMainActivity).navigateTo(AddZoneFragment.newInstance(zone.id), "Editeaza zona")
            }
        }

        // Buton stergere
        val deleteBtn = ImageButton(ctx).apply {
            setImageDrawable(ContextCompat.getDrawable(ctx, android.R.drawable.ic_menu_delete))
            background = null
            setPadding(8, 0, 0, 0)
            setOnClickListener {
                AlertDialog.Builder(ctx)
                    .setTitle("Șterge zona")
                    .setMessage("Ștergi zona \"${zone.name}\"?")
                    .setPositiveButton("Șterge") { _, _ -> confirmRemoveZone(ctx, zone) }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
        }

        row.addView(emojiTv); row.addView(info); row.addView(editBtn); row.addView(deleteBtn)
        card.addView(row)
        return card
    }

    private fun confirmRemoveZone(ctx: Context, zone: GeofenceZone) {
        GeofenceZoneManager.removeZone(ctx, zone.id)
        refreshZonesList()
    }

}
