/*
 * Launches MainActivity through Robolectric and checks that the header text view, found by its
 * app-title tag, shows the app name followed by version 1.0.0.
 */
package com.draviren.camchecker.ui

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithTheVersionInTheHeader() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val title = activity.window.decorView.findViewWithTag<TextView>("app-title")
        assertEquals("CamChecker 1.0.0", title.text.toString())
    }
}
