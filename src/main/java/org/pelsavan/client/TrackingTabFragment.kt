/*
 * Hosts TrackingFragment inside a tab. onCreateView builds a full-size FrameLayout in code, and
 * onViewCreated then places a new TrackingFragment into that layout through the child fragment
 * manager.
 */
package org.pelsavan.client

import android.os.Bundle

import androidx.fragment.app.Fragment

class TrackingTabFragment : Fragment() {
    override fun onCreateView(inflater: android.view.LayoutInflater, container: android.view.ViewGroup?, savedInstanceState: Bundle?): android.view.View {
        val root = android.widget.FrameLayout(requireContext()).apply {
            // The child transaction in onViewCreated targets this id, so the container must carry
            // it before that transaction runs.
            id = R.id.tracking_inner_container
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        return root
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Replace rather than add, so a recreated view holds one TrackingFragment, not a stacked
        // second copy.
        childFragmentManager.beginTransaction()
            .replace(R.id.tracking_inner_container, TrackingFragment())
            .commit()
    }
}
