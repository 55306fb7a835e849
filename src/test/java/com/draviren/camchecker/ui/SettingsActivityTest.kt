/*
 * The settings screen: each control stores its value and shows it after a restart; the language
 * switch rebuilds both screens.
 */
package com.draviren.camchecker.ui

import com.draviren.camchecker.waitFor
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.*
import android.database.MatrixCursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.view.*
import android.widget.*
import com.draviren.camchecker.CamCheckerApp
import com.draviren.camchecker.data.ClientSettings
import com.draviren.camchecker.i18n.Strings
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Drives SettingsActivity under Robolectric and checks each control by clicking it, then reading
 * ClientSettings or the app repository, or reopening a fresh screen. uiViews walks the view tree
 * one level at a time from the decor view, mapping each level to its children and stopping at the
 * first empty level, then flattens all levels into one list. uiText then picks the single view of
 * type T whose text is the given string or that key's Strings translation, so a lookup fails when
 * no view or several views match. The folder test registers the Tree provider so that a picked
 * tree URI can be queried.
 */
internal fun Activity.uiViews(): List<View> = generateSequence(listOf(window.decorView)) { level ->
    level.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null }
}.flatten().toList()

/** The one view of type T showing text, or the text of a key. */
internal inline fun <reified T : TextView> Activity.uiText(text: String) =
    uiViews().filterIsInstance<T>().single { it.text == text || it.text == Strings.t(text) }

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication() as CamCheckerApp

    /**
     * setup() takes the activity to the resumed state, so each call gives a new screen that must
     * load its values from storage.
     */
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    @Test
    fun notificationsAreStoredAndAskForThePermission() {
        // Clicking on one screen and then reopening leads to a state where notifications are
        // stored as off and the favorites-only box is disabled, as checked next.
        open().uiText<CheckBox>("notifications_enable").performClick()
        val screen = open()
        val only = screen.uiText<CheckBox>("notifications_only_favorites")
        assertFalse(app.repository.notificationsEnabled || only.isEnabled)
        screen.uiText<CheckBox>("notifications_enable").performClick()
        // single() also proves that exactly one permission was asked for.
        assertEquals(POST_NOTIFICATIONS, shadowOf(screen).lastRequestedPermission.requestedPermissions.single())
        val warning = screen.uiText<TextView>("notifications_android_disabled")
        assertTrue(warning.isShown)
        // This click is made before the grant, so the favorites-only box must already be enabled
        // here.
        only.performClick()
        // The grant is put in place before the result callback so the screen finds the permission
        // held; the result value 0 is PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        screen.onRequestPermissionsResult(10, arrayOf(POST_NOTIFICATIONS), intArrayOf(0))
        assertFalse(warning.isShown)
        assertTrue(open().uiText<CheckBox>("notifications_only_favorites").isChecked && app.repository.notificationsEnabled)
    }

    @Test
    fun streamLayoutIsStored() {
        val screen = open()
        val columns = screen.uiText<TextView>("settings_grid_columns")
        // The column choice stays hidden until the grid layout is chosen.
        assertFalse(columns.isShown)
        screen.uiText<RadioButton>("settings_stream_grid").performClick()
        assertTrue(columns.isShown)
        // "3" is a radio button's text, and the two other items are toggles; all are clicked as
        // CompoundButton.
        listOf("3", "settings_pause_other_recordings", "settings_resume_other_recordings").forEach { screen.uiText<CompoundButton>(it).performClick() }
        // These are read in the same order as the expected list: grid on, 3 columns, pause on and
        // resume on.
        val stored = ClientSettings(app).run { listOf(streamGrid, streamGridColumns, pauseRecordingsOnFullscreen, resumeRecordingsAfterFullscreen) }
        assertEquals(listOf(true, 3, true, true), stored)
        assertTrue(open().uiText<RadioButton>("3").isChecked)
    }

    /**
     * Acts as a document provider that answers every query with one row: a directory that allows
     * creating files. All writes are no-ops returning null or 0.
     */
    class Tree : ContentProvider() {
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS))
                .apply { addRow(arrayOf<Any>(Document.MIME_TYPE_DIR, Document.FLAG_DIR_SUPPORTS_CREATE)) }
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun recordingFolderIsCheckedAndStored() {
        // The authority "docs" matches the one in the tree URI below, so queries on that URI reach
        // Tree.
        Robolectric.setupContentProvider(Tree::class.java, "docs")
        val tree = DocumentsContract.buildTreeDocumentUri("docs", "primary:Movies")
        val screen = open()
        // Clicks the chooser, takes the intent started for a result, and returns the tree URI with
        // a write grant plus the given flags.
        fun pick(flags: Int) {
            screen.uiText<TextView>("settings_choose_recording_folder").performClick()
            val picker = shadowOf(screen).nextStartedActivityForResult.intent
            shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, Intent().setData(tree).addFlags(flags or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
        }
        // Without a persistable grant, the test expects the error toast and no stored folder.
        pick(0)
        assertEquals(Strings.t("settings_recording_folder_error"), ShadowToast.getTextOfLatestToast())
        assertNull(ClientSettings(app).recordingTreeUri)
        pick(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        assertEquals(tree.toString(), ClientSettings(app).recordingTreeUri)
        val again = open()
        // The stored tree "primary:Movies" must appear on the reopened screen as the label
        // "primary/Movies".
        again.uiText<TextView>("primary/Movies")
        again.uiText<TextView>("settings_reset_recording_folder").performClick()
        again.uiText<TextView>("settings_recording_folder_default")
        assertNull(ClientSettings(app).recordingTreeUri)
    }

    @Test
    fun languageSwitchRebuildsBothScreens() {
        // The controller is kept so that the main screen can be paused while the language changes
        // and then resumed.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().uiText<TextView>("YOUR MODELS")
        main.pause()
        // The same settings screen must show its own title in Russian right after the click.
        open().apply { uiText<RadioButton>("Русский").performClick() }.uiText<TextView>("Настройки")
        main.resume()
        // The check goes through waitFor because the main screen's Russian heading must appear
        // after the resume, not during the switch.
        waitFor { main.get().uiViews().any { (it as? TextView)?.text == "ВАШИ МОДЕЛИ" } }
    }
}
