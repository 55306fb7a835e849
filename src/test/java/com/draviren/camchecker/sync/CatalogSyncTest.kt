/*
 * The catalog sync as the app runs it from MainActivity against the stand-in backend: the screen fills,
 * an edited data file shows after Refresh, a failed import keeps the catalog, a stopped backend gives
 * the error text, and a model newly online posts a notification.
 */
package com.draviren.camchecker.sync

import com.draviren.camchecker.waitFor
import android.Manifest
import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import com.draviren.camchecker.CamCheckerApp
import com.draviren.camchecker.StubServer
import com.draviren.camchecker.data.ClientSettings
import com.draviren.camchecker.i18n.Strings
import com.draviren.camchecker.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CatalogSyncTest {
    private val app = RuntimeEnvironment.getApplication() as CamCheckerApp
    private lateinit var stub: StubServer
    private lateinit var screen: View

    @After
    fun stop() = stub.stop()

    @Test
    fun syncFillsTheScreenAndRefreshShowsEdits() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch(data("alice", "Bob", "dave"), "2")
        text { it.text.toString() == Strings.t("updated_minutes", "minutes" to 0) }
        text { it.text.contains(Strings.t("site_summary", "sites" to 3, "complete" to 1, "partial" to 1)) }
        val notice = text { it.text.contains(Strings.t("partial_sites", "sites" to "stripchat")) }
        assertTrue(notice.text.contains(Strings.t("missing_sites", "sites" to "cam4")))
        // erin joins the backend's database only now: the import ran once, so she stays untracked.
        stub.write(data("carol", "erin", sites = "\"chaturbate\": \"ok\"", extra = ", {\"name\": \"erin\"}"))
        refresh("1")
        assertEquals(View.GONE, notice.visibility)
        text { it.text.contains(Strings.t("site_summary", "sites" to 1, "complete" to 1, "partial" to 0)) }
    }

    @Test
    fun failedImportKeepsTheCatalogAndAStoppedBackendKeepsTheList() {
        // The model database fails: the catalog shows with the import pending, a model added meanwhile that
        // comes online is notified, and Refresh imports again.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch(failing("alice"), "0")
        text { it.text.toString() == Strings.t("updated_minutes", "minutes" to 0) }
        text { it.text.toString() == Strings.t("initial_import_pending") }
        errorShown()
        app.repository.addTracked("bob")
        stub.write(failing("alice", "bob"))
        refresh("1")
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
        stub.write(data("alice", "bob"))
        refresh("2")
        stub.stop()
        refresh("2")
        errorShown()
        assertEquals(2, find(screen, RecyclerView::class.java) { true }!!.adapter!!.itemCount)
    }

    private fun failing(vararg online: String) = data(*online).substringBefore("\"database\"") + "\"database\": \"error\"}"

    private fun errorShown() {
        val error = app.repository.snapshot().error
        assertTrue(error.isNotBlank())
        text { it.visibility == View.VISIBLE && it.text.contains(error) }
    }

    @Test
    fun newlyOnlineModelPostsOneNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.repository.setOnlyFavorites(true)
        launch(data(), "0")
        stub.write(data("alice", "bob"))
        refresh("2")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(
            listOf(Strings.t("notification_model_online", "name" to "alice")),
            notifications.allNotifications.map { shadowOf(it).contentTitle.toString() }
        )
        app.repository.setOnlyFavorites(false)
        stub.write(data("alice", "bob", "carol"))
        refresh("3")
        assertEquals(2, notifications.allNotifications.size)
    }

    /** The stand-in's data: models online on chaturbate, alice the favourite in the database. */
    private fun data(
        vararg online: String,
        sites: String = "\"chaturbate\": \"ok\", \"stripchat\": \"partial\", \"cam4\": \"error\"",
        extra: String = ""
    ) = """{"androidVersion": "1.0.0", "sites": {$sites},
        "online": [${online.joinToString { """{"site": "chaturbate", "name": "$it"}""" }}],
        "database": [{"name": "alice", "favorite": true}, {"name": "bob"}, {"name": "carol"}$extra]}"""

    /** Starts MainActivity as on a fresh start (its launch sync) and waits for the sync's online count. */
    private fun launch(json: String, count: String) {
        stub = StubServer.start(json)
        ClientSettings(app).backendUrl = stub.url
        screen = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { syncs().isNotEmpty() && synced(count) }
    }

    /** Presses Refresh and waits until the new sync has finished and the count reads count. */
    private fun refresh(count: String) {
        val before = syncs().map { it.id }
        text { it.text.toString() == Strings.t("refresh") && it.isEnabled }.performClick()
        waitFor { syncs().any { it.id !in before } && synced(count) }
    }

    private fun syncs() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncScheduler.WORK_NAME).get()

    private fun synced(count: String) = syncs().all { it.state.isFinished } &&
        find(screen, TextView::class.java) { it.contentDescription?.toString() == Strings.t("online_count_description") }?.text?.toString() == count

    /** Waits for a text view on screen that matches. */
    private fun text(match: (TextView) -> Boolean): TextView {
        var found: TextView? = null
        waitFor { find(screen, TextView::class.java, match).also { found = it } != null }
        return found!!
    }

    private fun <T : View> find(view: View, type: Class<T>, match: (T) -> Boolean): T? {
        if (type.isInstance(view) && match(type.cast(view)!!)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type, match)?.let { return it }
        return null
    }

}
