/*
 * The model database screen, built in code like SettingsActivity: a header with a back action, a
 * name field with an add action, and the list of every tracked model (imported or added by the
 * user) with its online state, a favourite star and a remove action. reload() loads a snapshot in
 * the background and rebuilds the list; every change goes through the repository off the main
 * thread and ends in reload(), and the main screen sees it through the repository's listeners.
 */
package com.draviren.camchecker.ui

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

import com.draviren.camchecker.data.AppSnapshot
import com.draviren.camchecker.data.TrackedModel
import com.draviren.camchecker.i18n.Strings

class DatabaseActivity : DataActivity() {
    private lateinit var nameInput: EditText
    /**
     * Holds one row per tracked model; render() clears and refills it from each snapshot.
     */
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root.addView(header(Strings.t("model_database")))
        root.addView(line())

        val addRow = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(20), dp(8), dp(8), dp(8))
        }
        nameInput = EditText(this).apply {
            hint = Strings.t("database_name_hint")
            setTextColor(Palette.text)
            setHintTextColor(Palette.muted)
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT
        }
        addRow.addView(nameInput, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        addRow.addView(action(Strings.t("database_add")) { add() })
        root.addView(addRow)
        root.addView(line())

        list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(4), dp(8), dp(24))
        }
        // Height 0 with weight 1 makes the list fill the space under the header and the name field.
        root.addView(ScrollView(this).apply {
            isFillViewport = true
            addView(list)
        }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
    }

    override fun reload() {
        // A failed load keeps the list as it is, like the main screen does.
        background({ repository.snapshot() }) { result -> result.onSuccess(::render) }
    }

    private fun render(snapshot: AppSnapshot) {
        list.removeAllViews()
        if (snapshot.tracked.isEmpty()) {
            list.addView(label(Strings.t("no_saved_models"), 15f, Palette.muted).apply {
                setPadding(0, dp(16), 0, dp(16))
            })
            return
        }
        // A model counts as online when the snapshot's matches hold it, that is when the current
        // catalog lists it on at least one site.
        val online = snapshot.matches.map { it.tracked.id }.toSet()
        snapshot.tracked.forEach { list.addView(row(it, it.id in online)) }
    }

    private fun row(model: TrackedModel, online: Boolean): LinearLayout {
        val texts = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(label(model.name, 16f, bold = true))
            addView(
                if (online) label(Strings.t("database_online"), 13f, Palette.live)
                else label(Strings.t("database_offline"), 13f, Palette.muted)
            )
        }
        return LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(6), 0, dp(6))
            addView(texts, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            // The star shows the stored state; a tap stores the opposite and reloads.
            val star = if (model.isFavorite) "favorite_remove_named" else "favorite_add_named"
            addView(action(if (model.isFavorite) "★" else "☆", Strings.t(star, "name" to model.name)) {
                change { repository.favorite(model.id, !model.isFavorite) }
            }.apply { textSize = 22f }, LinearLayout.LayoutParams(dp(48), dp(48)))
            addView(action("✕", Strings.t("database_remove")) {
                change { repository.removeTracked(model.id) }
            }.apply { textSize = 18f }, LinearLayout.LayoutParams(dp(48), dp(48)))
        }
    }

    /**
     * Runs a repository change off the main thread and reloads once it is done, failed or not.
     */
    private fun change(task: () -> Unit) {
        background(task) { reload() }
    }

    /**
     * The repository refuses a blank or duplicate name by returning false; the field keeps the
     * refused text so it can be corrected, and is cleared after a successful add.
     */
    private fun add() {
        val name = nameInput.text.toString().trim()
        background({ repository.addTracked(name) }) { result ->
            if (result.getOrDefault(false)) {
                nameInput.setText("")
            } else {
                Toast.makeText(this, Strings.t("database_add_refused"), Toast.LENGTH_SHORT).show()
            }
            reload()
        }
    }
}
