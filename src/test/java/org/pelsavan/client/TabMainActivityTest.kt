package org.pelsavan.client

import android.widget.LinearLayout
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TabMainActivityTest : ServerTest() {

    @Test
    fun homeTabOpensFirstAndATabTapSwitchesFragmentAndHeader() {
        val activity = Robolectric.buildActivity(TabMainActivity::class.java).setup().get()
        waitUntil("home tab") {
            activity.supportFragmentManager.findFragmentById(R.id.tab_container) is HomeFragment
        }
        activity.findViewById<LinearLayout>(R.id.tab_familie).performClick()
        waitUntil("family tab") {
            activity.supportFragmentManager.findFragmentById(R.id.tab_container) is FamilyFragment
        }
        assertEquals("Family Safety", activity.findViewById<TextView>(R.id.tv_main_title).text.toString())
    }
}
