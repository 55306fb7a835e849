/*
 * The settings screen: each control stores its value and shows it again after a restart; the
 * language switch rebuilds both screens.
 */
package com.draviren.camchecker.ui

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.*
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.view.*
import android.widget.*
import com.draviren.camchecker.CamCheckerApp
import com.draviren.camchecker.data.ClientSettings
import com.draviren.camchecker.i18n.Strings
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

internal fun Activity.uiViews(): List<View> = generateSequence(listOf(window.decorView)) { level ->
    level.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null }
}.flatten().toList()

internal inline fun <reified T : TextView> Activity.uiText(text: String) = uiViews().filterIsInstance<T>().single { it.text == text }

internal fun uiIdle(until: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!until() && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
}

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication() as CamCheckerApp

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun Activity.box(key: String) = uiText<CheckBox>(Strings.t(key))

    @Test
    fun notificationsAreStoredAndAskForThePermission() {
        open().box("notifications_enable").performClick()
        assertFalse(app.repository.notificationsEnabled)
        val screen = open()
        assertFalse(screen.box("notifications_enable").isChecked || screen.box("notifications_only_favorites").isEnabled)
        screen.box("notifications_enable").performClick()
        assertEquals(POST_NOTIFICATIONS, shadowOf(screen).lastRequestedPermission.requestedPermissions.single())
        val warning = screen.uiText<TextView>(Strings.t("notifications_android_disabled"))
        assertEquals(View.VISIBLE, warning.visibility)
        screen.box("notifications_only_favorites").performClick()
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        screen.onRequestPermissionsResult(10, arrayOf(POST_NOTIFICATIONS), intArrayOf(0))
        assertEquals(View.GONE, warning.visibility)
        assertTrue(open().box("notifications_only_favorites").isChecked && app.repository.notificationsEnabled)
    }

    @Test
    fun streamLayoutIsStored() {
        val screen = open()
        val columns = screen.uiText<TextView>(Strings.t("settings_grid_columns"))
        assertEquals(View.GONE, columns.visibility)
        screen.uiText<RadioButton>(Strings.t("settings_stream_grid")).performClick()
        assertEquals(View.VISIBLE, columns.visibility)
        screen.uiText<RadioButton>("3").performClick()
        screen.box("settings_pause_other_recordings").performClick()
        screen.box("settings_resume_other_recordings").performClick()
        val stored = ClientSettings(app).run { listOf(streamGrid, streamGridColumns, pauseRecordingsOnFullscreen, resumeRecordingsAfterFullscreen) }
        assertEquals(listOf(true, 3, true, true), stored)
        val again = open()
        assertTrue(again.uiText<RadioButton>("3").isChecked && again.box("settings_resume_other_recordings").isChecked)
    }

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
        Robolectric.setupContentProvider(Tree::class.java, "docs")
        val tree = DocumentsContract.buildTreeDocumentUri("docs", "primary:Movies")
        val screen = open()
        fun pick(flags: Int) {
            screen.uiText<TextView>(Strings.t("settings_choose_recording_folder")).performClick()
            val picker = shadowOf(screen).nextStartedActivityForResult.intent
            shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, Intent().setData(tree).addFlags(flags))
        }
        pick(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        assertEquals(Strings.t("settings_recording_folder_error"), ShadowToast.getTextOfLatestToast())
        assertNull(ClientSettings(app).recordingTreeUri)
        pick(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        assertEquals(tree.toString(), ClientSettings(app).recordingTreeUri)
        val again = open()
        again.uiText<TextView>("primary/Movies")
        again.uiText<TextView>(Strings.t("settings_reset_recording_folder")).performClick()
        assertNull(ClientSettings(app).recordingTreeUri)
        again.uiText<TextView>(Strings.t("settings_recording_folder_default"))
    }

    @Test
    fun languageSwitchRebuildsBothScreens() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().uiText<TextView>("YOUR MODELS")
        main.pause()
        open().apply { uiText<RadioButton>("Русский").performClick() }.uiText<TextView>("Настройки")
        main.resume()
        uiIdle { main.get().uiViews().any { (it as? TextView)?.text == "ВАШИ МОДЕЛИ" } }
        main.get().uiText<TextView>("ВАШИ МОДЕЛИ")
        Strings.init(app)
        assertEquals("RU", Strings.language)
    }
}
