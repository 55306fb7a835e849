/*
 * Base of the app's screens, which build their views in code: a vertical root set as content, small view
 * factories, and background() for loading off the main thread. reload() runs on every resume and whenever the
 * repository reports a change while the screen is started, so a finished sync shows without a restart.
 */
package com.draviren.camchecker.ui

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.draviren.camchecker.CamCheckerApp
import com.draviren.camchecker.data.AppRepository
import com.draviren.camchecker.i18n.Strings
import java.util.concurrent.Executors

abstract class DataActivity : AppCompatActivity() {
    val root: LinearLayout by lazy {
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Palette.background)
        }
    }
    val app: CamCheckerApp get() = application as CamCheckerApp
    val repository: AppRepository get() = app.repository
    private val main = Handler(Looper.getMainLooper())
    private val changed: () -> Unit = { reload() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(root)
    }

    override fun onStart() {
        super.onStart()
        repository.addListener(changed)
    }

    override fun onResume() {
        super.onResume()
        reload()
    }

    override fun onStop() {
        repository.removeListener(changed)
        super.onStop()
    }

    /** Loads the screen's data and shows it. */
    abstract fun reload()

    fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    fun label(text: String, sizeSp: Float, color: Int = Palette.text, bold: Boolean = false) = TextView(this).apply {
        this.text = text
        textSize = sizeSp
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    /** A text button; greyed while disabled. */
    fun action(text: String, description: String? = null, click: () -> Unit) = TextView(this).apply {
        this.text = text
        contentDescription = description
        textSize = 15f
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        minHeight = dp(48)
        setPadding(dp(12), 0, dp(12), 0)
        setTextColor(
            ColorStateList(
                arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(Palette.muted, Palette.accent),
            )
        )
        isClickable = true
        isFocusable = true
        setOnClickListener { click() }
    }

    /** A screen's top bar: a back control that closes the screen, then the title. */
    fun header(title: String) = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(8), dp(8), dp(20), dp(8))
        addView(action("‹", Strings.t("back")) { finish() }.apply { textSize = 34f }, LinearLayout.LayoutParams(dp(48), dp(56)))
        addView(label(title, 21f, bold = true))
    }

    fun line() = View(this).apply {
        setBackgroundColor(Palette.surface)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1))
    }

    /** Runs task on a worker thread and hands its result to result on the main thread, unless the screen is gone. */
    fun <T> background(task: () -> T, result: (Result<T>) -> Unit) {
        workers.execute {
            val outcome = runCatching(task)
            main.post { if (!isDestroyed) result(outcome) }
        }
    }

    private companion object {
        val workers = Executors.newCachedThreadPool()
    }
}
