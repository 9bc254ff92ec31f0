package org.pelsavan.client

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InfoActivityTest : ServerTest() {

    @Test
    fun chipTapScrollsToItsSection() {
        val activity = Robolectric.buildActivity(InfoActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        val chips = activity.findViewById<LinearLayout>(R.id.info_nav_chips)
        val sosChip = (0 until chips.childCount).map { chips.getChildAt(it) as Button }.single { it.text == "SOS" }

        sosChip.performClick()
        looper.idleFor(Duration.ofMillis(50))

        val scroll = activity.findViewById<ScrollView>(R.id.info_scroll_main)
        val section = activity.findViewById<View>(R.id.section_sos)
        val topPad = (12 * activity.resources.displayMetrics.density).toInt()
        assertTrue("scrolled down", scroll.scrollY > 0)
        // The section starts just below the top edge of the visible area.
        assertEquals(section.top - topPad, scroll.scrollY)
    }
}
