/*
 * Settings screen for extra safety features: proximity radius, connection-alert minutes, vacation
 * days and a planned route destination. Fields are prefilled from default preferences. The
 * destination can be filled by geocoding the typed label, from the stored home point, or from
 * favourite buttons. Starting a route saves the coordinates and hands them to PlannedRouteManager.
 * Geocoding and route callbacks run off the UI thread and touch views only after runOnUiThread
 * confirms the fragment is still added. The save button writes only the numeric settings and the
 * label.
 */
package org.pelsavan.client

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

class SafetyExtrasFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_safety_extras, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Unset preferences show the same defaults the save button falls back to: 500 for the
        // radius and 15 for connection minutes.
        view.findViewById<EditText>(R.id.et_proximity_radius).setText(
            prefs.getInt(SafetyPreferences.KEY_PROXIMITY_RADIUS_M, 500).toString()
        )
        view.findViewById<EditText>(R.id.et_connection_min).setText(
            prefs.getInt(SafetyPreferences.KEY_CONNECTION_ALERT_MIN, 15).toString()
        )
        view.findViewById<EditText>(R.id.et_route_dest).setText(
            prefs.getString(SafetyPreferences.KEY_ROUTE_DEST_LABEL, "") ?: ""
        )
        view.findViewById<EditText>(R.id.et_route_lat).setText(
            prefs.getString(SafetyPreferences.KEY_ROUTE_DEST_LAT, "") ?: ""
        )
        view.findViewById<EditText>(R.id.et_route_lon).setText(
            prefs.getString(SafetyPreferences.KEY_ROUTE_DEST_LON, "") ?: ""
        )

        view.findViewById<Button>(R.id.btn_route_geocode).setOnClickListener {
            val q = view.findViewById<EditText>(R.id.et_route_dest).text.toString().trim()
            if (q.isBlank()) {
                Toast.makeText(requireContext(), "Scrie o adresă sau nume", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The application context is captured up front because requireContext would throw on
            // the worker thread once the fragment is detached.
            val ctx = requireContext().applicationContext
            Thread {
                // Geocoding runs off the main thread, and its result is applied on the UI thread
                // while the screen is still shown.
                val geo = RouteGeocodeHelper.geocodeLabel(ctx, q)
                activity?.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    if (geo == null) {
                        Toast.makeText(requireContext(), "Nu am găsit coordonate", Toast.LENGTH_LONG).show()
                    } else {
                        view.findViewById<EditText>(R.id.et_route_lat).setText(geo.first.toString())
                        view.findViewById<EditText>(R.id.et_route_lon).setText(geo.second.toString())
                        Toast.makeText(requireContext(), "Coordonate găsite", Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
        }
        // hasHome is checked first so the user gets a hint. If homeLatLon still returns null, the
        // click does nothing.
        view.findViewById<Button>(R.id.btn_route_home).setOnClickListener {
            if (!HomeAnchorStore.hasHome(requireContext())) {
                Toast.makeText(requireContext(), "Setează „Acasă” din check-in sau setări", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            val ll = HomeAnchorStore.homeLatLon(requireContext()) ?: return@setOnClickListener
            view.findViewById<EditText>(R.id.et_route_dest).setText("Acasă")
            view.findViewById<EditText>(R.id.et_route_lat).setText(ll.first.toString())
            view.findViewById<EditText>(R.id.et_route_lon).setText(ll.second.toString())
        }
        view.findViewById<Button>(R.id.btn_route_start).setOnClickListener {
            resolveDestAndStart(view, prefs, wantRoute = true)
        }
        view.findViewById<Button>(R.id.btn_route_stop).setOnClickListener {
            // Cancels with the reason "utilizator" and shows the toast without waiting for any
            // result.
            PlannedRouteManager.cancelPlannedRoute(requireContext(), "utilizator")
            Toast.makeText(requireContext(), "Traseu oprit", Toast.LENGTH_SHORT).show()
        }

        val favBox = view.findViewById<LinearLayout>(R.id.layout_route_favorites)
        // The callback may arrive after the fragment is detached, so results are applied only
        // while it is still added, checked again on the UI thread.
        RouteFavoritesHelper.fetchFavorites(requireContext()) { list ->
            if (!isAdded) return@fetchFavorites
            activity?.runOnUiThread {
                if (!isAdded) return@runOnUiThread
                // Clearing first keeps a repeated callback from stacking duplicate buttons. The
                // local home entry, when present, always comes first.
                favBox.removeAllViews()
                HomeAnchorStore.homeLatLon(requireContext())?.let { h ->
                    favBox.addView(
                        makeFavButton(view, "Acasă (local)", h.first, h.second)
                    )
                }
                list.forEach { f ->
                    favBox.addView(makeFavButton(view, f.label, f.lat, f.lon))
                }
            }
        }

        view.findViewById<Button>(R.id.btn_save_extras).setOnClickListener {
            // Text that is not a whole number falls back to 500, 15 and 0, so a bad entry silently
            // resets the value instead of failing.
            val radius = view.findViewById<EditText>(R.id.et_proximity_radius).text.toString().toIntOrNull() ?: 500
            val connMin = view.findViewById<EditText>(R.id.et_connection_min).text.toString().toIntOrNull() ?: 15
            // The vacation field is not prefilled, so leaving it empty yields 0 and leaves
            // vacation mode untouched.
            val vacationDays = view.findViewById<EditText>(R.id.et_vacation_days).text.toString().toIntOrNull() ?: 0
            val destLabel = view.findViewById<EditText>(R.id.et_route_dest).text.toString().trim()
            // Only the label is saved here. Latitude and longitude are written only when a route
            // starts with both coordinates parsed.
            prefs.edit()
                .putInt(SafetyPreferences.KEY_PROXIMITY_RADIUS_M, radius)
                .putInt(SafetyPreferences.KEY_CONNECTION_ALERT_MIN, connMin)
                .putString(SafetyPreferences.KEY_ROUTE_DEST_LABEL, destLabel)
                .apply()
            // Days become an end time in epoch milliseconds: for 3 days, now plus 3 × 86400000 =
            // 259200000 ms. The Long multiplier keeps the product from overflowing Int.
            if (vacationDays > 0) {
                VacationModeManager.activate(
                    requireContext(),
                    System.currentTimeMillis() + vacationDays * 86400000L
                )
            }
            Toast.makeText(requireContext(), "✅ Setări salvate", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A blank label becomes "Destinație". When both coordinate fields parse as doubles, they are
     * saved with the label and the route starts at once. If either is missing or invalid, the
     * label is geocoded on a worker thread. The found coordinates are then written back to the
     * fields, but not to preferences, before the route starts.
     */
    private fun resolveDestAndStart(view: View, prefs: SharedPreferences, wantRoute: Boolean) {
        val label = view.findViewById<EditText>(R.id.et_route_dest).text.toString().trim().ifBlank { "Destinație" }
        var lat = view.findViewById<EditText>(R.id.et_route_lat).text.toString().toDoubleOrNull()
        var lon = view.findViewById<EditText>(R.id.et_route_lon).text.toString().toDoubleOrNull()
        if (lat != null && lon != null) {
            prefs.edit()
                .putString(SafetyPreferences.KEY_ROUTE_DEST_LABEL, label)
                .putString(SafetyPreferences.KEY_ROUTE_DEST_LAT, lat.toString())
                .putString(SafetyPreferences.KEY_ROUTE_DEST_LON, lon.toString())
                .apply()
            startPlanned(view, lat, lon, label)
            return
        }
        val ctx = requireContext().applicationContext
        Thread {
            val geo = RouteGeocodeHelper.geocodeLabel(ctx, label)
            activity?.runOnUiThread {
                if (!isAdded) return@runOnUiThread
                if (geo == null) {
                    Toast.makeText(requireContext(), "Completează lat/lon sau o adresă validă", Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                view.findViewById<EditText>(R.id.et_route_lat).setText(geo.first.toString())
                view.findViewById<EditText>(R.id.et_route_lon).setText(geo.second.toString())
                startPlanned(view, geo.first, geo.second, label)
            }
        }.start()
    }

    /**
     * Builds a favourite button that only copies its label and coordinates into the destination
     * fields; starting the route still needs the start button. The 8 dp end margin is converted to
     * pixels, so density 2.0 gives 16 px.
     */
    private fun makeFavButton(parent: View, label: String, lat: Double, lon: Double): Button {
        return Button(requireContext()).apply {
            text = label
            textSize = 12f
            setOnClickListener {
                parent.findViewById<EditText>(R.id.et_route_dest).setText(label)
                parent.findViewById<EditText>(R.id.et_route_lat).setText(lat.toString())
                parent.findViewById<EditText>(R.id.et_route_lon).setText(lon.toString())
            }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = (8 * resources.displayMetrics.density).toInt() }
        }
    }

    private fun startPlanned(view: View, lat: Double, lon: Double, label: String) {
        val btn = view.findViewById<Button>(R.id.btn_route_start)
        // The start button stays disabled until PlannedRouteManager reports back, which blocks a
        // second start while one is being calculated.
        btn.isEnabled = false
        // The callback hands its work to runOnUiThread, so the button and toast are updated on the
        // UI thread, and only while the fragment is added.
        PlannedRouteManager.startPlannedRoute(requireContext(), lat, lon, label) { ok ->
            if (!isAdded) return@startPlannedRoute
            activity?.runOnUiThread {
                if (!isAdded) return@runOnUiThread
                btn.isEnabled = true
                Toast.makeText(
                    requireContext(),
                    if (ok) "Traseu planificat — familia vede ruta și ETA" else "Nu am putut calcula ruta (GPS sau rețea)",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
