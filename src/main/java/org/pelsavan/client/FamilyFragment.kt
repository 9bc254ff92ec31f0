package org.pelsavan.client

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import org.json.JSONArray

/**
 * Tab Familie: membrii pe care îi listează serverul familiei, cu ultima vedere și bateria. Un tap
 * pe un membru îi deschide istoricul.
 */
class FamilyFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_family, container, false)

    override fun onResume() {
        super.onResume()
        // Reloaded on every return to the tab, so new reports show without a manual refresh.
        view?.let { loadMembers(it) }
    }

    private fun loadMembers(root: View) {
        root.findViewById<TextView>(R.id.tv_family_status).text = "Se încarcă membrii familiei…"
        Thread {
            // null means the server did not answer, which shows a different status than an empty list.
            val members = FamilyApi.fetchFamilyMembers()
            activity?.runOnUiThread {
                if (isAdded) showMembers(root, members)
            }
        }.start()
    }

    private fun showMembers(root: View, members: JSONArray?) {
        val list = root.findViewById<LinearLayout>(R.id.list_family)
        list.removeAllViews()
        root.findViewById<TextView>(R.id.tv_family_status).text = when {
            members == null -> "Serverul familiei nu răspunde. Încearcă din nou mai târziu."
            members.length() == 0 -> "Niciun membru nu și-a trimis încă locația."
            else -> "Membrii familiei (${members.length()})"
        }
        if (members == null) return
        for (i in 0 until members.length()) {
            val m = members.getJSONObject(i)
            val id = m.optString("uniqueId")
            val name = MemberProfileManager.displayName(requireContext(), id, m.optString("name", id))
            // A member without a battery reading shows no battery part.
            val battery = m.optInt("battery", -1)
            list.addView(TextView(requireContext()).apply {
                text = "👤 $name\nVăzut: ${FamilyDateTime.formatDisplay(m.optString("lastUpdate"))}" +
                    if (battery >= 0) "  ·  🔋 $battery%" else ""
                textSize = 15f
                setPadding(24, 24, 24, 24)
                setOnClickListener {
                    (requireActivity() as TabMainActivity).navigateTo(HistoryFragment.newInstance(id, name), "Istoric — $name")
                }
            })
        }
    }
}
