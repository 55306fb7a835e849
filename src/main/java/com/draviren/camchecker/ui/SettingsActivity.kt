/*
 * Builds the settings screen entirely in code and writes each control's change straight into
 * ClientSettings or the repository. buildScreen clears root and recreates the header, a scrollable
 * column of notification, stream-layout, recording-folder and language controls, and then calls
 * reload. buildScreen runs again whenever a change alters what the controls show, such as a
 * language switch, a reset or a newly chosen folder. reload only toggles the warning about a
 * missing Android notification permission, and it runs again when the permission dialog returns.
 * The folder picker uses the startActivityForResult path, and onActivityResult checks and persists
 * the chosen tree before storing it.
 */
package com.draviren.camchecker.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.draviren.camchecker.data.ClientSettings
import com.draviren.camchecker.i18n.Strings

class SettingsActivity : DataActivity() {
    /**
     * Created on first use, which is after the activity has a context.
     */
    private val settings by lazy { ClientSettings(this) }
    /**
     * Assigned only inside buildScreen, so reload checks isInitialized and does nothing on calls
     * that come before the first build.
     */
    private lateinit var permissionStatus: TextView

    private fun buildScreen() {
        // Clearing first lets buildScreen be re-run for a language change or a folder change
        // without stacking a second copy of the screen.
        root.removeAllViews()

        root.addView(header(Strings.t("settings_title")))
        root.addView(line())

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(12), dp(20), dp(24))
        }
        // Height 0 with weight 1 makes the scroll area fill whatever space is left under the
        // header and divider.
        root.addView(ScrollView(this).apply {
            isFillViewport = true
            addView(content)
        }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        content.addSection("notifications_title")
        val enabled = content.addCheckbox("notifications_enable", repository.notificationsEnabled)
        val onlyFavorites = content.addCheckbox("notifications_only_favorites", repository.onlyFavorites).apply {
            // The favorites-only option stays greyed out while notifications as a whole are off.
            isEnabled = enabled.isChecked
        }
        permissionStatus = label(Strings.t("notifications_android_disabled"), 13f, Palette.warning).apply {
            setPadding(dp(4), dp(4), dp(4), dp(8))
        }
        content.addView(permissionStatus)
        // Listeners are attached only after the initial checked state is set, so building the
        // screen never writes values back.
        enabled.setOnCheckedChangeListener { _, checked ->
            repository.setNotificationsEnabled(checked)
            onlyFavorites.isEnabled = checked
            // The permission is requested only when the user turns notifications on; reload then
            // shows the warning at once, and onRequestPermissionsResult calls reload again after
            // the dialog.
            if (checked) requestNotificationPermission()
            reload()
        }
        onlyFavorites.setOnCheckedChangeListener { _, checked -> repository.setOnlyFavorites(checked) }

        content.addSection("settings_streams")
        val layoutGroup = RadioGroup(this)
        val feed = RadioButton(this).apply {
            id = View.generateViewId()
            text = Strings.t("settings_stream_feed")
            setTextColor(Palette.text)
            minHeight = dp(48)
        }
        val grid = RadioButton(this).apply {
            id = View.generateViewId()
            text = Strings.t("settings_stream_grid")
            setTextColor(Palette.text)
            minHeight = dp(48)
        }
        layoutGroup.addView(feed, RadioGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            bottomMargin = dp(8)
        })
        layoutGroup.addView(grid)
        // The initial selection is made before the listener exists, so it does not write
        // streamGrid back.
        layoutGroup.check(if (settings.streamGrid) grid.id else feed.id)
        content.addView(layoutGroup)
        val columnLabel = label(Strings.t("settings_grid_columns"), 14f)
        content.addView(columnLabel)
        val columnGroup = RadioGroup(this).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        // Buttons for 2, 3 and 4 columns are created in order, and every button but the last gets
        // a right margin.
        val columnButtons = (2..4).map { columns ->
            RadioButton(this).apply {
                id = View.generateViewId()
                text = columns.toString()
                setTextColor(Palette.text)
                minHeight = dp(48)
            }.also { button ->
                columnGroup.addView(button, RadioGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    if (columns < 4) rightMargin = dp(8)
                })
            }
        }
        // The stored column count must be 2, 3 or 4, and the button at the matching position is
        // selected; a value of 3 selects the middle button.
        val selectedColumnButton = (2..4).zip(columnButtons)
            .single { (columns, _) -> columns == settings.streamGridColumns }.second
        columnGroup.check(selectedColumnButton.id)
        content.addView(columnGroup)
        layoutGroup.setOnCheckedChangeListener { _, checkedId ->
            settings.streamGrid = checkedId == grid.id
            // updateColumns reads the setting rather than the radio group, so it must run after
            // streamGrid has been written.
            updateColumns(columnLabel, columnGroup)
        }
        columnGroup.setOnCheckedChangeListener { _, checkedId ->
            settings.streamGridColumns = (2..4).zip(columnButtons)
                .single { (_, button) -> button.id == checkedId }.first
        }
        // Sets the starting visibility, so the column controls stay hidden while the feed layout
        // is chosen.
        updateColumns(columnLabel, columnGroup)
        content.addView(label(Strings.t("settings_grid_hint"), 13f, Palette.muted))

        content.addCheckbox("settings_pause_other_recordings", settings.pauseRecordingsOnFullscreen)
            .setOnCheckedChangeListener { _, checked -> settings.pauseRecordingsOnFullscreen = checked }
        content.addCheckbox("settings_resume_other_recordings", settings.resumeRecordingsAfterFullscreen)
            .setOnCheckedChangeListener { _, checked -> settings.resumeRecordingsAfterFullscreen = checked }

        content.addView(label(Strings.t("settings_recording_folder"), 14f, bold = true).apply {
            setPadding(dp(4), dp(12), dp(4), dp(4))
        })
        // A stored tree URI is shown as its document id with ':' turned into '/', so an id such as
        // primary:Movies reads primary/Movies. If that parse fails, the raw URI string is shown.
        // With no folder stored, the default-folder text is shown.
        val folderLabel = settings.recordingTreeUri?.let { uri ->
            runCatching { DocumentsContract.getTreeDocumentId(Uri.parse(uri)).replace(':', '/') }
                .getOrElse { uri }
        } ?: Strings.t("settings_recording_folder_default")
        content.addView(label(folderLabel, 13f, Palette.muted).apply {
            setPadding(dp(4), dp(4), dp(4), dp(4))
        })
        content.addView(action(Strings.t("settings_choose_recording_folder")) { chooseRecordingFolder() })
        // Reset clears the stored tree and rebuilds the screen so the label falls back to the
        // default. The reset button is enabled only while a folder is stored.
        content.addView(action(Strings.t("settings_reset_recording_folder")) {
            settings.recordingTreeUri = null
            buildScreen()
        }.apply { isEnabled = settings.recordingTreeUri != null })

        content.addSection("settings_language")
        val languageGroup = RadioGroup(this)
        val en = RadioButton(this).apply {
            id = View.generateViewId()
            text = Strings.t("settings_language_english")
            setTextColor(Palette.text)
            minHeight = dp(48)
        }
        val ru = RadioButton(this).apply {
            id = View.generateViewId()
            text = Strings.t("settings_language_russian")
            setTextColor(Palette.text)
            minHeight = dp(48)
        }
        languageGroup.addView(en, RadioGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            bottomMargin = dp(8)
        })
        languageGroup.addView(ru)
        // Any language value other than "RU" shows English as selected.
        languageGroup.check(if (Strings.language == "RU") ru.id else en.id)
        languageGroup.setOnCheckedChangeListener { _, checkedId ->
            val language = if (checkedId == ru.id) "RU" else "EN"
            // The equality check skips a rebuild when the choice has not changed. After
            // setLanguage, buildScreen re-reads every label through Strings.t.
            if (Strings.language != language) {
                Strings.setLanguage(this, language)
                buildScreen()
            }
        }
        content.addView(languageGroup)

        // Sets the permission warning's visibility for the screen that was just built.
        reload()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildScreen()
    }

    private fun LinearLayout.addSection(key: String) {
        addView(label(Strings.t(key), 16f, Palette.accent, bold = true).apply {
            setPadding(0, dp(16), 0, dp(8))
        })
    }

    /**
     * The checkbox is returned so the caller can attach its listener after the initial state is
     * set.
     */
    private fun LinearLayout.addCheckbox(key: String, checked: Boolean): CheckBox =
        CheckBox(this@SettingsActivity).apply {
            text = Strings.t(key)
            setTextColor(Palette.text)
            isChecked = checked
            minHeight = dp(48)
        }.also { addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }

    private fun updateColumns(columnLabel: TextView, columnGroup: RadioGroup) {
        columnLabel.visibility = if (settings.streamGrid) View.VISIBLE else View.GONE
        columnGroup.visibility = if (settings.streamGrid) View.VISIBLE else View.GONE
    }

    /**
     * The warning shows only when notifications are on in the app, the device runs API 33 or
     * later, and POST_NOTIFICATIONS is not granted. Older versions have no runtime notification
     * permission.
     */
    override fun reload() {
        if (!::permissionStatus.isInitialized) return
        val notificationsDenied = repository.notificationsEnabled &&
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        permissionStatus.visibility = if (notificationsDenied) View.VISIBLE else View.GONE
    }

    private fun chooseRecordingFolder() {
        // The grant flags are requested with the picker intent; the result's own flags are checked
        // later in onActivityResult.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
            )
            // When a folder is already stored, the picker opens at that location.
            settings.recordingTreeUri?.let { putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(it)) }
        }
        // If no activity can handle the picker intent, the failure is caught and the same error
        // toast is shown.
        runCatching { startActivityForResult(intent, REQUEST_RECORDING_FOLDER) }
            .onFailure { Toast.makeText(this, Strings.t("settings_recording_folder_error"), Toast.LENGTH_LONG).show() }
    }

    @Deprecated("Uses the document-tree activity result for compatibility with the app's activity API")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other requests, and cancelled picks, are ignored.
        if (requestCode != REQUEST_RECORDING_FOLDER || resultCode != RESULT_OK) return

        // Only a directory tree that allows creating files and whose write grant could be persisted is kept.
        val saved = runCatching {
            // Every require, requireNotNull or error below throws inside runCatching, so any
            // failed check ends in the error toast and nothing is saved.
            requireNotNull(data)
            val uri = requireNotNull(data.data)
            require(DocumentsContract.isTreeUri(uri))
            require(data.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION != 0)
            require(data.flags and Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION != 0)
            // A tree URI is not itself a document URI, so the URI of the tree's root document is
            // built to query its type and flags.
            val documentUri = DocumentsContract.buildDocumentUriUsingTree(
                uri,
                DocumentsContract.getTreeDocumentId(uri)
            )
            // A null cursor leads to error("Folder unavailable"), and an empty cursor fails the
            // moveToFirst check.
            contentResolver.query(
                documentUri,
                arrayOf(
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_FLAGS
                ),
                null,
                null,
                null
            )?.use { cursor ->
                require(cursor.moveToFirst())
                require(cursor.getString(0) == DocumentsContract.Document.MIME_TYPE_DIR)
                require(cursor.getInt(1) and DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE != 0)
            } ?: error("Folder unavailable")
            // Write access is always requested, and read access only when the result actually
            // granted it.
            val writeFlags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                (data.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
            contentResolver.takePersistableUriPermission(uri, writeFlags)
            // After the grant is taken, the persisted list is checked for a write grant on this
            // exact URI.
            require(contentResolver.persistedUriPermissions.any {
                it.uri == uri && it.isWritePermission
            })
            // The URI is stored only after every check has passed.
            settings.recordingTreeUri = uri.toString()
        }
        if (saved.isSuccess) {
            // A rebuild shows the new folder label and enables the reset button.
            buildScreen()
        } else {
            Toast.makeText(this, Strings.t("settings_recording_folder_error"), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Asks only on API 33 or later, and only while POST_NOTIFICATIONS is not yet granted.
     */
    private fun requestNotificationPermission() {
        if (
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                REQUEST_NOTIFICATIONS
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The grant state may have changed, so the warning is recomputed from the current
        // permission.
        if (requestCode == REQUEST_NOTIFICATIONS) reload()
    }

    private companion object {
        /**
         * The two request codes tell the permission result and the folder-picker result apart.
         */
        const val REQUEST_NOTIFICATIONS = 10
        const val REQUEST_RECORDING_FOLDER = 20
    }
}
