/*
 * The model database screen, opened from the main screen's menu after the launch sync's import: adding (empty
 * or duplicate names refused), starring and removing change its list and the main screen's matches.
 */
package com.draviren.camchecker.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draviren.camchecker.StubServer
import com.draviren.camchecker.data.ClientSettings
import com.draviren.camchecker.i18n.Strings
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DatabaseActivityTest {
    @Test
    fun menuOpensTheDatabaseWhoseChangesReachTheMainScreen() {
        // carol is online but not in the database, so the main screen matches only alice until
        // carol is added.
        val stub = StubServer.start(
            """{"sites": {"chaturbate": "ok"}, "online": [{"site": "chaturbate", "name": "alice"},
            {"site": "chaturbate", "name": "carol"}], "database": [{"name": "alice"}, {"name": "bob"}]}"""
        )
        try {
            val app = RuntimeEnvironment.getApplication()
            ClientSettings(app).backendUrl = stub.url
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Waits until the main list's matches are exactly alice, meaning the launch sync and
            // import have finished.
            until(listOf("alice")) { matched(main) }
            // The overflow menu button is found by its text or content description.
            click(main, "⋮")
            val menu = shadowOf(app).latestPopupWindow.contentView as ListView
            // Finds the menu position whose item text is the database entry; single throws unless
            // exactly one matches.
            val item = (0 until menu.adapter.count).single { "${menu.adapter.getItem(it)}" == Strings.t("model_database") }
            menu.performItemClick(null, item, menu.adapter.getItemId(item))
            // The database screen is built from the intent the menu click started, not launched
            // directly.
            val screen = Robolectric.buildActivity(DatabaseActivity::class.java, shadowOf(main).nextStartedActivity)
                .setup().get()
            // Waits for the database rows and the main screen's matches together, so a change must
            // reach both screens.
            fun expect(rows: String, matches: List<String>) = until(rows to matches) { listed(screen) to matched(main) }
            // Each row reads name, online status, star and remove mark.
            expect("alice online ☆ ✕ bob offline ☆ ✕", listOf("alice"))

            val name = views(screen.window.decorView).filterIsInstance<EditText>().single()
            // A blank name and a case-different duplicate are both refused; the toast count must
            // reach index + 1, so each attempt shows its own toast.
            listOf(" ", "ALICE").forEachIndexed { index, refused ->
                name.setText(refused)
                click(screen, Strings.t("database_add"))
                until(index + 1) { ShadowToast.shownToastCount() }
                assertEquals(Strings.t("database_add_refused"), ShadowToast.getTextOfLatestToast())
            }
            name.setText("carol")
            click(screen, Strings.t("database_add"))
            expect("alice online ☆ ✕ bob offline ☆ ✕ carol online ☆ ✕", listOf("alice", "carol"))

            click(screen, Strings.t("favorite_add_named", "name" to "carol"))
            // Starring carol moves her ahead of alice in the main screen's matches.
            expect("alice online ☆ ✕ bob offline ☆ ✕ carol online ★ ✕", listOf("carol", "alice"))

            // click takes the first matching view, so this removes the first row, alice.
            click(screen, Strings.t("database_remove"))
            expect("bob offline ☆ ✕ carol online ★ ✕", listOf("carol"))
        } finally {
            stub.stop()
        }
    }

    /**
     * Collects the view and all its descendants depth first, each parent before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Clicks the first view whose text or content description equals the given string; first
     * throws if none does.
     */
    private fun click(activity: Activity, text: String) =
        views(activity.window.decorView).first { (it as? TextView)?.text?.toString() == text || it.contentDescription?.toString() == text }.performClick()

    /** The texts after the add action: the rows. */
    private fun listed(screen: Activity) = views(screen.window.decorView)
        .filter { it is TextView && it !is EditText }.map { "${(it as TextView).text}" }
        .dropWhile { it != Strings.t("database_add") }.drop(1).joinToString(" ")

    /**
     * Names of the tracked models in the main list, in order; single requires exactly one
     * OnlineModelsAdapter on screen.
     */
    private fun matched(main: Activity) = views(main.window.decorView).filterIsInstance<RecyclerView>()
        .map { it.adapter }.filterIsInstance<OnlineModelsAdapter>().single().currentList.map { it.tracked.name }

    /**
     * Polls for up to 20 s, each round advancing the main looper 20 ms and sleeping 10 ms of real
     * time; the final assert reports the last value if it never matched.
     */
    private fun <T> until(expected: T, actual: () -> T) {
        val end = System.currentTimeMillis() + 20_000
        while (actual() != expected && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        assertEquals(expected, actual())
    }
}
