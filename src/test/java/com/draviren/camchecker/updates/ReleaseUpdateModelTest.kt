/*
 * The update banner as MainActivity shows it against the stand-in backend, and the version comparison.
 */
package com.draviren.camchecker.updates

import com.draviren.camchecker.waitFor
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.draviren.camchecker.StubServer
import com.draviren.camchecker.data.ClientSettings
import com.draviren.camchecker.i18n.Strings
import com.draviren.camchecker.ui.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Points ClientSettings at a StubServer that serves a JSON body with an androidVersion, then
 * watches MainActivity's view tagged "app-update-notice". The banner shows 1.10.0. After the
 * server switches to 1.0.0, the banner stays visible through 2 minutes of main-looper time and
 * hides after 31 more. The second test pins isNewer: parts compare as numbers, and a leading "v"
 * is accepted.
 */
@RunWith(RobolectricTestRunner::class)
class ReleaseUpdateModelTest {
    @Test
    fun bannerShowsANewerVersionOnly() {
        // %s takes the served version. The other sections are empty.
        val data = """{"androidVersion": "%s", "sites": {}, "online": [], "database": []}"""
        val stub = StubServer.start(data.format("1.10.0"))
        try {
            // This is set before the activity is built so that its first check goes to the stub.
            ClientSettings(RuntimeEnvironment.getApplication()).backendUrl = stub.url
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val banner = activity.window.decorView.findViewWithTag<TextView>("app-update-notice")
            waitFor { banner.visibility == View.VISIBLE }
            assertEquals(Strings.t("app_update_available", "version" to "1.10.0"), banner.text.toString())
            // The stub's body is replaced, so any later request sees 1.0.0.
            stub.write(data.format("1.0.0"))
            // Ticks within half an hour ask no more; the next check comes with the tick after it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
            // The sleep and idle give any reply time to arrive and be handled on the main looper
            // before the banner is checked.
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(View.VISIBLE, banner.visibility)
            // This brings the total to 33 minutes, past the half hour.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31))
            waitFor { banner.visibility == View.GONE }
        } finally {
            // Stopping in finally shuts the server down even when an assertion fails.
            stub.stop()
        }
    }

    @Test
    fun comparesVersionsByNumericParts() {
        // 10 is more than 9 as a number, although "1.9" sorts after "1.10" as text.
        assertTrue(ReleaseUpdateModel.isNewer("1.10", "1.9"))
        assertTrue(ReleaseUpdateModel.isNewer("1.0.1", "1.0"))
        assertTrue(ReleaseUpdateModel.isNewer("v2.0", "1.99.9"))
        assertFalse(ReleaseUpdateModel.isNewer("1.9", "1.10"))
        // 1.0 and 1 count as equal, so neither is newer.
        assertFalse(ReleaseUpdateModel.isNewer("1.0", "1"))
        assertFalse(ReleaseUpdateModel.isNewer("0.9.9", "1.0.0"))
    }

}
