package com.telnefen.tvoverlay

import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun openingTheScreenFillsTheReadinessPanel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val panel = activity.findViewById<TextView>(R.id.tvReadinessSummary).text.toString()
        assertTrue(panel, panel.startsWith(activity.getString(R.string.readiness_not_ready)))
        assertTrue(panel, panel.contains(activity.getString(R.string.check_autostart)))
    }
}
