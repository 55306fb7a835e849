/*
 * The main screen's list after a sync against the stand-in: rows, star, site link, expansion with its
 * probe, and play.
 */
package com.draviren.camchecker.ui

import com.draviren.camchecker.waitFor
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.draviren.camchecker.*
import com.draviren.camchecker.data.ClientSettings
import com.draviren.camchecker.i18n.Strings
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class OnlineModelsAdapterTest {
    private val app = RuntimeEnvironment.getApplication() as CamCheckerApp
    // alice is online on two sites, one of them embedded, and is the database favourite; bob is
    // online on one site.
    private val stub = StubServer.start(
        """{"sites": {"chaturbate": "ok", "stripchat": "ok"}, "online": [{"site": "chaturbate", "name": "alice"},
        {"site": "stripchat", "name": "alice", "embedded": true}, {"site": "chaturbate", "name": "bob"}],
        "database": [{"name": "alice", "favorite": true}, {"name": "bob"}]}"""
    )
    private lateinit var main: MainActivity

    @After
    fun stop() = stub.stop()

    // The launch sync is done once bob's row appears, since the rows are built from the synced
    // matches.
    private fun start() {
        ClientSettings(app).backendUrl = stub.url
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { view("model-row", "bob") != null }
    }

    // Tags are kind:site-prefix + tracked id; site must include its trailing colon, and an
    // untracked name puts null in the tag so nothing matches.
    private fun view(kind: String, name: String, site: String = ""): View? {
        val id = app.repository.snapshot().tracked.firstOrNull { it.name == name }?.id
        return main.window.decorView.findViewWithTag("$kind:$site$id")
    }

    // Collects up to four texts from shown views whose parent chain contains the row, in on-screen
    // view order.
    private fun texts(row: View?) = main.uiViews().filter { it.isShown && generateSequence(it) { it.parent as? View }.contains(row) }
        .mapNotNull { (it as? TextView)?.text?.toString() }.take(4)

    @Test
    fun rowsShowNamesSitesAndStars() {
        start()
        // A row reads name, star, then one label per site where the model is online.
        assertEquals(listOf("alice", "★", "Chaturbate", "Stripchat"), texts(view("model-row", "alice")))
        assertEquals(listOf("bob", "☆", "Chaturbate"), texts(view("model-row", "bob")))
    }

    @Test
    fun starFlipsTheFavourite() {
        start()
        view("favorite", "bob")!!.performClick()
        waitFor { (view("favorite", "bob") as TextView).text == "★" }
        assertTrue(app.repository.snapshot().tracked.single { it.name == "bob" }.isFavorite)
    }

    @Test
    fun linkOpensTheSitePage() {
        start()
        view("site-link", "alice", "chaturbate:")!!.performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "${stub.url}/site/chaturbate/alice", opened.action to opened.dataString)
        // With activity checking on, the next startActivity finds nothing to handle the link and
        // the app shows the browser-not-found toast.
        shadowOf(app).checkActivities(true)
        view("site-link", "alice", "chaturbate:")!!.performClick()
        assertEquals(Strings.t("browser_not_found"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun expandingProbesWithASpinner() {
        start()
        // The stand-in is held still, so the probe stays open until it is let go.
        fun signal(name: String) = ProcessBuilder("kill", "-$name", stub.process.pid().toString()).start().waitFor()
        signal("STOP")
        try {
            view("model-row", "bob")!!.performClick()
            waitFor { view("checking", "bob")?.isShown == true }
            // The play button stays disabled while the probe is still running.
            assertFalse(view("play", "bob")!!.isEnabled)
        } finally {
            // Resumed in finally so a failed assertion does not leave the server frozen for the
            // rest of the test.
            signal("CONT")
        }
        waitFor { view("play", "bob")?.isEnabled == true }
        assertFalse(view("checking", "bob")!!.isShown)
    }

    @Test
    fun playOpensAPanelOrTheSiteChoice() {
        start()
        // bob is online on one site, so play opens a panel directly; alice has two sites, so play
        // shows the site choice dialog.
        for (name in listOf("bob", "alice")) {
            view("model-row", name)!!.performClick()
            waitFor { view("play", name)?.isEnabled == true }
            view("play", name)!!.performClick()
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        waitFor { main.uiViews().any { "${it.tag}".startsWith("video-panel:") } }
    }
}
