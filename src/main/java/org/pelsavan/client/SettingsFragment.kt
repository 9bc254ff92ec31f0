package org.pelsavan.client

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

/**
 * Tab Setări: deschide ecranele la care se ajunge doar de aici și ține setările citite de
 * funcțiile de siguranță.
 */
class SettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings, rootKey)
        openOnClick("screen_tracking") { TrackingTabFragment() }
        openOnClick("screen_geofence") { GeofenceSettingsFragment() }
        openOnClick("screen_safety_extras") { SafetyExtrasFragment() }
        openOnClick("screen_screen_time") { ScreenTimeFragment() }
        openOnClick("screen_permissions") { PermissionsFragment() }
    }

    /** The screen is created on each click and shown with the entry's title in the header. */
    private fun openOnClick(key: String, screen: () -> Fragment) {
        findPreference<Preference>(key)?.setOnPreferenceClickListener {
            (requireActivity() as TabMainActivity).navigateTo(screen(), it.title.toString())
            true
        }
    }
}
