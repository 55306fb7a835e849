/*
 * Shows the app's video streams as one card per VideoPanel, laid out either as a vertical list or
 * as a grid of rows inside a top-anchored scroll area, plus a separate full-screen container. The
 * model's panels LiveData drives render, which creates or discards cards, refreshes the retry and
 * recording controls, calls arrangeCards to rebuild the view tree only when the layout signature
 * changes, and ends with sizeCards. sizeCards sets tile, row and scroll heights and reports each
 * card's inner size to the model through gridViewport. A main-looper handler refreshes recording
 * timers every 250 ms until detach removes it and unbinds the players.
 */
package com.draviren.camchecker.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.updatePadding
import androidx.media3.ui.PlayerView

import com.draviren.camchecker.R
import com.draviren.camchecker.data.ClientSettings
import com.draviren.camchecker.i18n.Strings
import com.draviren.camchecker.playback.StreamStackModel
import com.draviren.camchecker.playback.VideoPanel
import com.draviren.camchecker.playback.recording.RecordingState

import java.util.Locale

/**
 * The constructor attaches the overlay to parent, starts observing the model and starts the timer
 * loop at once; only detach stops that loop and unbinds the players.
 */
class VideoStackOverlay(
    private val activity: MainActivity,
    private val model: StreamStackModel,
    parent: ViewGroup,
) {
    /**
     * Views for one panel. recordingExpanded stays null until the first updateRecordingControls
     * call, which lets the first state apply without animation; recordingAnimator holds the width
     * animation in flight, so a newer one can cancel it.
     */
    private data class Card(
        val root: FrameLayout,
        val video: PlayerView,
        val retry: ImageButton,
        val fullscreen: ImageButton,
        val record: ImageButton,
        val stop: ImageButton,
        val timer: TextView,
        val recordingControls: LinearLayout,
        val close: ImageButton,
        val selector: View,
        val badge: LinearLayout,
        val badgeIcon: ImageView,
        val badgeTimer: TextView,
        var recordingExpanded: Boolean? = null,
        var recordingAnimator: ValueAnimator? = null,
    )

    /**
     * overlay is the root added to parent; scroll holds the list or grid at the top, and full
     * covers everything while a panel is fullscreen.
     */
    private val overlay = FrameLayout(activity)
    private val stack = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    /**
     * With isFillViewport false the stack keeps its content height; sizeCards sets the scroll's
     * own height explicitly.
     */
    private val scroll = ScrollView(activity).apply {
        setBackgroundColor(Palette.background)
        isFillViewport = false
        addView(stack)
    }
    /**
     * Starts GONE and is shown only while the model reports a fullscreen id; being clickable, it
     * consumes touches so they do not reach the scroll area below.
     */
    private val full = FrameLayout(activity).apply {
        tag = "video-fullscreen"; isClickable = true; setBackgroundColor(Color.BLACK); visibility = View.GONE
    }
    private val settings = ClientSettings(activity)
    /**
     * Bar appended under the grid rows; in compact grid mode the selected card's recording
     * controls are moved into it, and recordingTarget takes the remaining width through weight 1.
     */
    private val recordingDock = LinearLayout(activity).apply {
        tag = "grid-recording-controls"
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = activity.dp(48)
    }
    private val recordingTarget = activity.label("", 13f).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        setPadding(activity.dp(8), 0, activity.dp(8), 0)
    }
    private val gridRows = mutableListOf<LinearLayout>()
    /**
     * Keyed by panel id; a card lives until its panel disappears from the model's list.
     */
    private val cards = linkedMapOf<String, Card>()
    /**
     * Copy of model.policy.fullscreenId from the last render; arrangeCards, sizeCards and
     * updatePlaybackViewport read this copy, not the model.
     */
    private var fullscreen: String? = null
    /**
     * Key of the last arrangement; null forces the first arrangeCards call to build the tree.
     */
    private var layoutSignature: List<Any?>? = null
    private val timerHandler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself every 250 ms, so timers advance between model updates; panels without a card
     * are skipped.
     */
    private val timerTick = object : Runnable {
        override fun run() {
            model.panels.value.orEmpty().forEach { panel -> cards[panel.id]?.let { updateTimer(panel, it) } }
            timerHandler.postDelayed(this, 250)
        }
    }
    /**
     * Starts disabled; render enables it only while a panel is fullscreen, so otherwise back
     * presses go to the activity's other handlers.
     */
    private val back = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = model.exitFullscreen()
    }

    init {
        parent.addView(overlay, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        recordingDock.addView(recordingTarget, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        // Height starts at 0; sizeCards assigns the real height once the overlay has a width.
        overlay.addView(scroll, FrameLayout.LayoutParams(MATCH_PARENT, 0, Gravity.TOP))
        overlay.addView(full, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The scroll area gets the system-bar insets plus activity.dp(12) on left, top and right
        // but only activity.dp(12) at the bottom; the full-screen container gets the bare bar
        // insets on all sides. The insets are returned unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(overlay) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            scroll.updatePadding(
                left = bars.left + activity.dp(12),
                top = bars.top + activity.dp(12),
                right = bars.right + activity.dp(12),
            )
            scroll.updatePadding(bottom = activity.dp(12))
            full.updatePadding(left = bars.left, top = bars.top, right = bars.right, bottom = bars.bottom)
            insets
        }
        // Any relayout of the overlay, such as a rotation or an inset change, recomputes card and
        // scroll sizes.
        overlay.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> sizeCards() }
        activity.onBackPressedDispatcher.addCallback(activity, back)
        // The activity is the lifecycle owner, so renders follow its lifecycle.
        model.panels.observe(activity) { render(it) }
        timerHandler.postDelayed(timerTick, 250)
        // Requests a dispatch so the inset listener runs without waiting for the next inset
        // change.
        ViewCompat.requestApplyInsets(overlay)
    }

    /**
     * Child order sets stacking: the video, then a full-size select layer, then retry, fullscreen,
     * close, the badge and the recording pill on top. The buttons sit above the select layer and
     * get their own taps, while taps elsewhere on the card reach model.select when the layer is
     * visible.
     */
    private fun create(panel: VideoPanel): Card {
        val root = FrameLayout(activity).apply {
            tag = "video-panel:${panel.id}"
            isClickable = true
            setBackgroundColor(Palette.surface)
            // Each size change of the card reports its viewport to the model.
            addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updatePlaybackViewport(panel, this) }
        }
        // Inflated against root only for layout params, with attachToRoot false; it is added on
        // the next line with match-parent params.
        val video = (LayoutInflater.from(activity).inflate(R.layout.video_player, root, false) as PlayerView).apply {
            tag = panel.id
            player = panel.player
        }
        root.addView(video, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val select = View(activity).apply {
            contentDescription = Strings.t("select_stream_named", "name" to panel.model.name)
            isFocusable = true
            setOnClickListener { model.select(panel.id) }
        }
        root.addView(select, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Hidden at first; render shows it on an error or while retrying.
        val retry = control(R.drawable.ic_refresh, Strings.t("retry_stream_named", "name" to panel.model.name)) { model.retry(panel.id) }.apply { visibility = View.GONE }
        root.addView(retry, FrameLayout.LayoutParams(activity.dp(56), activity.dp(56), Gravity.CENTER))
        val fullscreen = control(R.drawable.ic_fullscreen, Strings.t("fullscreen_named", "name" to panel.model.name)) { model.fullscreen(panel.id) }
        root.addView(fullscreen, controlPosition(Gravity.BOTTOM or Gravity.END))
        val close = control(R.drawable.ic_close, Strings.t("close_stream_named", "name" to panel.model.name)) { model.close(panel.id) }
        root.addView(close, controlPosition(Gravity.TOP or Gravity.END))
        val badgeIcon = ImageView(activity).apply { setPadding(activity.dp(3), activity.dp(3), activity.dp(3), activity.dp(3)) }
        val badgeTimer = activity.label("", 10f, Color.WHITE).apply { setPadding(0, 0, activity.dp(4), 0) }
        // Read-only status badge in the top-start corner; render shows it only in compact grid
        // mode while recording is requested or stopping.
        val gridBadge = LinearLayout(activity).apply {
            tag = "grid-recording-status:${panel.id}"
            gravity = Gravity.CENTER_VERTICAL
            background = rounded(0x99000000.toInt(), activity.dp(10))
            isClickable = false
            visibility = View.GONE
            addView(badgeIcon, LinearLayout.LayoutParams(activity.dp(18), activity.dp(18)))
            addView(badgeTimer, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        }
        root.addView(gridBadge, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
            setMargins(activity.dp(5), activity.dp(5), activity.dp(5), activity.dp(5))
        })
        // Rounded pill holding record, stop and timer; clipToOutline clips stop and timer while
        // the width animates between activity.dp(48), only the record button, and
        // activity.dp(168), which is 48 + 48 + 72.
        val recordingControls = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = rounded(0x99000000.toInt(), activity.dp(24))
            clipToOutline = true
        }
        // Record goes through activity.toggleRecording while stop calls model.stopRecording
        // directly; both drop their own background because the pill supplies one.
        val record = control(R.drawable.ic_record, Strings.t("recording_start_named", "name" to panel.model.name)) { activity.toggleRecording(panel.id) }.apply {
            background = null
        }
        val stop = control(R.drawable.ic_record_stop, Strings.t("recording_stop_named", "name" to panel.model.name)) { model.stopRecording(panel.id) }.apply {
            background = null
        }
        val timer = activity.label("00:00", 12f, Color.WHITE).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(activity.dp(5), 0, activity.dp(8), 0)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        recordingControls.addView(record, LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)))
        recordingControls.addView(stop, LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)))
        recordingControls.addView(timer, LinearLayout.LayoutParams(activity.dp(72), activity.dp(48)))
        // Starts at the collapsed width; updateRecordingControls sets the expanded width.
        root.addView(recordingControls, FrameLayout.LayoutParams(activity.dp(48), activity.dp(48), Gravity.TOP or Gravity.START).apply {
            setMargins(activity.dp(6), activity.dp(6), activity.dp(6), activity.dp(6))
        })
        return Card(root, video, retry, fullscreen, record, stop, timer, recordingControls, close, select, gridBadge, badgeIcon, badgeTimer)
    }

    /**
     * Factory for round white-tinted buttons with activity.dp(12) padding and a translucent oval
     * background; click runs on each tap.
     */
    private fun control(icon: Int, description: String, click: () -> Unit) = ImageButton(activity).apply {
        contentDescription = description; setImageResource(icon)
        imageTintList = ColorStateList.valueOf(Color.WHITE)
        setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12))
        background = controlBackground()
        setOnClickListener { click() }
    }

    /**
     * Returns a new drawable on every call, so each button gets its own instance; render asks
     * again when a card leaves compact mode.
     */
    private fun controlBackground() = GradientDrawable().apply {
        shape = GradientDrawable.OVAL; setColor(0x99000000.toInt())
    }

    private fun controlPosition(gravity: Int) = FrameLayout.LayoutParams(activity.dp(48), activity.dp(48), gravity).apply {
        setMargins(activity.dp(6), activity.dp(6), activity.dp(6), activity.dp(6))
    }

    private fun render(panels: List<VideoPanel>) {
        val current = panels.map { it.id }.toSet()
        // For panels gone from the list: cancel the animation, stop the retry animation, unbind
        // the player and detach both the pill, which may sit in the dock, and the card root.
        cards.keys.filter { it !in current }.forEach { id ->
            val card = cards.remove(id)!!; card.recordingAnimator?.cancel(); card.retry.refreshAnimation(false); card.video.player = null
            (card.recordingControls.parent as? ViewGroup)?.removeView(card.recordingControls)
            (card.root.parent as? ViewGroup)?.removeView(card.root)
        }
        panels.forEach { panel ->
            val card = cards.getOrPut(panel.id) { create(panel) }
            // Retry is visible on an error or while retrying, but enabled only when not retrying,
            // so it takes taps only while an error shows.
            card.retry.visibility = if (panel.error != null || panel.retrying) View.VISIBLE else View.GONE
            card.retry.isEnabled = !panel.retrying
            card.retry.refreshAnimation(panel.retrying)
            ViewCompat.setStateDescription(card.retry, if (panel.retrying) Strings.t("stream_restarting") else panel.error)
            // Tracks playWhenReady as read at render time.
            card.video.keepScreenOn = panel.player.playWhenReady
            val recording = panel.recording
            val requested = model.recordingPolicy.requested(panel.id)
            // active covers both a requested recording and one still stopping; after a stop
            // request, requested turns false but STOPPING keeps the pill expanded with stop
            // disabled until the state moves on.
            val active = requested || recording.state == RecordingState.STOPPING
            val recordingNow = recording.state == RecordingState.RECORDING
            // While RECORDING the button shows the pause icon in white, otherwise the record icon
            // in the live colour; the description picks pause, resume when requested but not
            // recording, or start.
            card.record.setImageResource(if (recordingNow) R.drawable.ic_record_pause else R.drawable.ic_record)
            card.record.imageTintList = ColorStateList.valueOf(if (recordingNow) Color.WHITE else Palette.live)
            card.record.isEnabled = recording.state != RecordingState.STOPPING
            card.record.contentDescription = Strings.t(
                if (recordingNow) "recording_pause_named" else if (requested) "recording_resume_named" else "recording_start_named",
                "name" to panel.model.name,
            )
            // Announces the recording reason when present, otherwise the state's enum name.
            ViewCompat.setStateDescription(card.record, recording.reason ?: recording.state.name)
            card.stop.isEnabled = active && recording.state != RecordingState.STOPPING
            updateRecordingControls(card, active)
            // Uses the same elapsedRealtime clock that updateTimer reads, so both agree.
            panel.recordingTimer.update(recording, SystemClock.elapsedRealtime())
            updateTimer(panel, card)
        }
        // Captured before arrangeCards, which puts it into the layout signature.
        fullscreen = model.policy.fullscreenId
        arrangeCards(panels)

        // Second pass after arrangement, since it depends on compact mode, the selection and where
        // each card now lives.
        panels.forEach { panel ->
            val card = cards.getValue(panel.id)
            // Compact means grid mode with no fullscreen panel: buttons drop their oval
            // background, the select layer is shown, and the selected card gets an activity.dp(2)
            // accent stroke.
            val compact = settings.streamGrid && fullscreen == null
            listOf(card.retry, card.close, card.fullscreen).forEach {
                it.background = if (compact) null else controlBackground()
            }
            card.badge.background = null
            val selected = model.selectedPanelId == panel.id
            // Outside compact mode the select layer is GONE, so taps reach the video view beneath
            // it.
            card.selector.visibility = if (compact) View.VISIBLE else View.GONE
            card.selector.isSelected = selected
            ViewCompat.setStateDescription(card.selector, Strings.t(if (selected) "stream_selected" else "stream_not_selected"))
            card.root.background = rounded(Palette.surface, activity.dp(3)).apply {
                if (compact && selected) setStroke(activity.dp(2), Palette.accent)
            }
            // The pill is re-parented only when its target changes: into the dock at index 0 for
            // the selected compact card, otherwise back to the card's top-start corner. Its width
            // comes from recordingExpanded, so a move lands on the settled width, 168 or 48,
            // rather than an animation frame.
            val dockPanel = compact && selected
            val targetParent = if (dockPanel) recordingDock else card.root
            if (card.recordingControls.parent != targetParent) {
                (card.recordingControls.parent as? ViewGroup)?.removeView(card.recordingControls)
                val controlsWidth = activity.dp(if (card.recordingExpanded == true) 168 else 48)
                if (dockPanel) {
                    recordingDock.addView(card.recordingControls, 0, LinearLayout.LayoutParams(controlsWidth, activity.dp(48)))
                } else {
                    card.root.addView(card.recordingControls, FrameLayout.LayoutParams(controlsWidth, activity.dp(48), Gravity.TOP or Gravity.START).apply {
                        setMargins(activity.dp(6), activity.dp(6), activity.dp(6), activity.dp(6))
                    })
                }
            }
            // In compact mode unselected cards hide the pill and rely on the badge instead.
            card.recordingControls.visibility = if (compact && !selected) View.GONE else View.VISIBLE
            card.badge.visibility = if (compact && (model.recordingPolicy.requested(panel.id) || panel.recording.state == RecordingState.STOPPING)) View.VISIBLE else View.GONE
            card.badgeIcon.setImageResource(R.drawable.ic_record_pause)
            card.badgeIcon.imageTintList = ColorStateList.valueOf(if (panel.recording.state == RecordingState.RECORDING) Palette.live else Color.WHITE)
            card.fullscreen.contentDescription = if (panel.id == fullscreen) Strings.t("exit_fullscreen_named", "name" to panel.model.name) else Strings.t("fullscreen_named", "name" to panel.model.name)
            // Example: compact with 4 columns gives 24 buttons, padding 4 and margin 2; 2 or 3
            // columns give 32 and 6 with margin 2; one column or non-compact gives 48 and 12 with
            // margin 6. sizeCards may shrink the buttons further to fit the tile.
            val columns = minOf(panels.size, settings.streamGridColumns)
            val dense = compact && columns > 1
            val controlSize = activity.dp(if (dense && columns == 4) 24 else if (dense) 32 else 48)
            listOf(card.close, card.fullscreen).forEach { control ->
                (control.layoutParams as FrameLayout.LayoutParams).apply {
                    width = controlSize; height = controlSize
                    setMargins(activity.dp(if (dense) 2 else 6), activity.dp(if (dense) 2 else 6), activity.dp(if (dense) 2 else 6), activity.dp(if (dense) 2 else 6))
                }
                // Reassigning the mutated params makes the view lay itself out again.
                control.layoutParams = control.layoutParams
                val padding = activity.dp(if (dense && columns == 4) 4 else if (dense) 6 else 12)
                control.setPadding(padding, padding, padding, padding)
            }
        }
        val selectedPanel = panels.firstOrNull { it.id == model.selectedPanelId }
        // Shows "site · name" for the selected panel and an empty caption when none is selected.
        recordingTarget.text = selectedPanel?.let { "${siteCaption(it.model.site)} · ${it.model.name}" }.orEmpty()
        // The dock is shown only in compact grid mode with at least one panel.
        recordingDock.visibility = if (settings.streamGrid && fullscreen == null && panels.isNotEmpty()) View.VISIBLE else View.GONE

        full.visibility = if (fullscreen != null) View.VISIBLE else View.GONE
        scroll.visibility = if (fullscreen == null && panels.isNotEmpty()) View.VISIBLE else View.GONE
        back.isEnabled = fullscreen != null
        // Fullscreen hides the system bars, which a swipe brings back briefly; leaving fullscreen
        // shows them again.
        val controller = WindowInsetsControllerCompat(activity.window, overlay)
        if (fullscreen != null) {
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
        // Runs last, so heights reflect the arrangement just built.
        sizeCards()
    }

    /**
     * Re-renders the current panel list; grid settings are part of the layout signature, so a
     * settings change rebuilds the arrangement.
     */
    fun refreshLayout() = render(model.panels.value.orEmpty())

    private fun arrangeCards(panels: List<VideoPanel>) {
        // Views are only rebuilt when grid mode, column count, fullscreen panel or panel order change.
        val signature = listOf(settings.streamGrid, settings.streamGridColumns, fullscreen) + panels.map { it.id }
        // Equal lists mean equal grid mode, columns, fullscreen id and id order, so the current
        // tree is kept.
        if (signature == layoutSignature) return
        layoutSignature = signature
        // Every root is detached first, since a view can have only one parent.
        cards.values.forEach { card -> (card.root.parent as? ViewGroup)?.removeView(card.root) }
        stack.removeAllViews()
        gridRows.clear()
        // List mode: each card is stacked with a 12 bottom margin, except the fullscreen one,
        // which goes into full.
        if (!settings.streamGrid) {
            panels.forEach { panel ->
                val card = cards.getValue(panel.id)
                if (panel.id == fullscreen) full.addView(card.root, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                else stack.addView(card.root, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = activity.dp(12) })
            }
            return
        }
        // Columns run from 1 up to the panel count; for example, 5 panels with 3 columns give rows
        // of 3 and 2, and the short row gets one spacer so its tiles keep a third of the width.
        val columns = maxOf(1, minOf(panels.size, settings.streamGridColumns))
        panels.chunked(columns).forEach { rowPanels ->
            val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
            stack.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = activity.dp(8) })
            gridRows += row
            rowPanels.forEach { panel ->
                val card = cards.getValue(panel.id)
                // The fullscreen panel's slot keeps an empty weighted spacer, so the other tiles
                // stay in place.
                if (panel.id == fullscreen) {
                    full.addView(card.root, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                    row.addView(View(activity), LinearLayout.LayoutParams(0, 0, 1f))
                } else {
                    row.addView(card.root, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
                }
            }
            repeat(columns - rowPanels.size) { row.addView(View(activity), LinearLayout.LayoutParams(0, 0, 1f)) }
        }
        (recordingDock.parent as? ViewGroup)?.removeView(recordingDock)
        stack.addView(recordingDock, LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(48)))
    }

    /**
     * Returns until the overlay has a width; the layout listener calls again later.
     */
    private fun sizeCards() {
        if (overlay.width == 0) return
        val panels = model.panels.value.orEmpty()
        // The scroll area is capped at 60% of the overlay height, for example 1200 of 2000, while
        // used adds up the content height.
        val limit = (overlay.height * 0.60f).toInt()
        var used = scroll.paddingTop + scroll.paddingBottom
        val contentWidth = overlay.width - scroll.paddingLeft - scroll.paddingRight
        // Padding is 0 for the fullscreen card, activity.dp(4) in a multi-panel grid and
        // activity.dp(8) otherwise.
        fun inset(id: String) = when { id == fullscreen -> 0; settings.streamGrid && panels.size > 1 -> activity.dp(4); else -> activity.dp(8) }
        panels.forEach { panel ->
            val margin = inset(panel.id)
            cards[panel.id]?.root?.setPadding(margin, margin, margin, margin) ?: return@forEach
            // Only list-mode cards get a per-card height: with a content width of 1000, a margin
            // of 8 and aspect 16/9, the video is 984 / 1.778 = 553 and the tile 569, plus a 12 gap
            // in used.
            if (settings.streamGrid || panel.id == fullscreen) return@forEach
            val childWidth = contentWidth - margin * 2
            val videoHeight = (childWidth / panel.aspect.coerceIn(0.30f, 4f)).toInt()
            val tileHeight = videoHeight + margin * 2
            cards.getValue(panel.id).root.apply {
                if (layoutParams.height != tileHeight) { layoutParams.height = tileHeight; layoutParams = layoutParams }
            }
            used += tileHeight + activity.dp(12)
        }
        if (settings.streamGrid && panels.isNotEmpty()) {
            val columns = minOf(panels.size, settings.streamGridColumns)
            val margin = activity.dp(if (panels.size > 1) 4 else 8)
            // A lone panel keeps its own clamped aspect; several panels all use 16:9. Example:
            // width 1000, 2 columns, margin 4 gives (500 − 8) / 1.778 = 276, so a tile of 284.
            val aspect = if (panels.size == 1) panels.single().aspect.coerceIn(0.30f, 4f) else 16f / 9f
            val tileHeight = ((contentWidth / columns) - margin * 2).let { (it / aspect).toInt() + margin * 2 }
            if (fullscreen == null && columns > 1) {
                panels.forEach { panel ->
                    val card = cards[panel.id] ?: return@forEach
                    val controlMargin = activity.dp(2)
                    // Buttons are capped so close at the top and fullscreen at the bottom both
                    // fit: tile 284 with margin 4 allows (276 / 2) − 4 = 134, and at least 1;
                    // padding is at most a quarter of the button.
                    val buttonSize = minOf(activity.dp(if (columns == 4) 24 else 32), ((tileHeight - margin * 2) / 2 - controlMargin * 2).coerceAtLeast(1))
                    listOf(card.close, card.fullscreen).forEach { control ->
                        if (control.layoutParams.width != buttonSize || control.layoutParams.height != buttonSize) {
                            control.layoutParams.width = buttonSize
                            control.layoutParams.height = buttonSize
                            control.layoutParams = control.layoutParams
                        }
                        val padding = minOf(activity.dp(if (columns == 4) 4 else 6), buttonSize / 4)
                        control.setPadding(padding, padding, padding, padding)
                    }
                }
            }
            // Every row gets the same tile height, and used adds 8 of margin per row plus 48 for
            // the dock.
            gridRows.forEach { row ->
                if (row.layoutParams.height != tileHeight) { row.layoutParams.height = tileHeight; row.layoutParams = row.layoutParams }
                used += activity.dp(8) + tileHeight
            }
            used += activity.dp(48)
        }
        val height = minOf(used, limit)
        if (scroll.layoutParams.height != height) { scroll.layoutParams.height = height; scroll.layoutParams = scroll.layoutParams }
        // Reports viewports now, since sizes may have changed without the cards relaying out yet.
        panels.forEach { panel -> cards[panel.id]?.let { updatePlaybackViewport(panel, it.root) } }
    }

    /**
     * In list or fullscreen mode the viewport is cleared with nulls; in grid mode the card's size
     * minus padding is reported, and only once both sides are positive.
     */
    private fun updatePlaybackViewport(panel: VideoPanel, root: View) {
        if (!settings.streamGrid || fullscreen != null) {
            model.gridViewport(panel.id, null, null)
            return
        }
        val width = root.width - root.paddingLeft - root.paddingRight
        val height = root.height - root.paddingTop - root.paddingBottom
        if (width > 0 && height > 0) model.gridViewport(panel.id, width, height)
    }

    /**
     * The timer value is in milliseconds; 3725 s shows as 1:02:05 and 125 s as 02:05. Locale.ROOT
     * keeps the digits ASCII, and the badge copies the same text.
     */
    private fun updateTimer(panel: VideoPanel, card: Card) {
        val seconds = panel.recordingTimer.value(SystemClock.elapsedRealtime()) / 1000
        card.timer.text = if (seconds >= 3600) String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
        else String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60)
        card.badgeTimer.text = card.timer.text
        card.timer.contentDescription = Strings.t("recording_duration_named", "name" to panel.model.name, "time" to card.timer.text)
    }

    /**
     * No-op when the state is unchanged. The first call, or a width already at the target, applies
     * the final state directly; otherwise the width animates over 220 ms while stop and timer
     * fade.
     */
    private fun updateRecordingControls(card: Card, expanded: Boolean) {
        if (card.recordingExpanded == expanded) return
        val initial = card.recordingExpanded == null
        val runningAnimator = card.recordingAnimator
        // The field is cleared before cancel, because cancel also ends the old animator, and its
        // end listener must then skip finishing with a stale state.
        card.recordingAnimator = null
        runningAnimator?.cancel()
        card.recordingExpanded = expanded
        val targetWidth = activity.dp(if (expanded) 168 else 48)
        if (initial || card.recordingControls.layoutParams.width == targetWidth) {
            finishRecordingControls(card, expanded, targetWidth)
            return
        }
        // Both stay visible while animating, even when collapsing; finishRecordingControls hides
        // them afterwards.
        card.stop.visibility = View.VISIBLE
        card.timer.visibility = View.VISIBLE
        val startAlpha = card.stop.alpha
        // A fresh expansion fades in from transparent; reversing mid-animation continues from the
        // current alpha, so a collapse stopped at 0.6 and re-expanded fades from 0.6 to 1.
        if (expanded && runningAnimator == null) {
            card.stop.alpha = 0f
            card.timer.alpha = 0f
        }
        val fadeStart = if (expanded && runningAnimator == null) 0f else startAlpha
        val animator = ValueAnimator.ofInt(card.recordingControls.layoutParams.width, targetWidth).apply {
            duration = 220
            interpolator = DecelerateInterpolator()
            addUpdateListener { animation ->
                card.recordingControls.layoutParams.width = animation.animatedValue as Int
                card.recordingControls.layoutParams = card.recordingControls.layoutParams
                val alpha = fadeStart + ((if (expanded) 1f else 0f) - fadeStart) * animation.animatedFraction
                card.stop.alpha = alpha
                card.timer.alpha = alpha
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Only the animator still on record may finish, so a superseded one ends
                    // without effect.
                    if (card.recordingAnimator == animation) {
                        card.recordingAnimator = null
                        finishRecordingControls(card, expanded, targetWidth)
                    }
                }
            })
        }
        card.recordingAnimator = animator
        animator.start()
    }

    /**
     * Sets the settled width and visibility, and resets alpha to 1 so hidden views reappear
     * opaque.
     */
    private fun finishRecordingControls(card: Card, expanded: Boolean, width: Int) {
        card.recordingControls.layoutParams.width = width
        card.recordingControls.layoutParams = card.recordingControls.layoutParams
        card.stop.visibility = if (expanded) View.VISIBLE else View.GONE
        card.timer.visibility = if (expanded) View.VISIBLE else View.GONE
        card.stop.alpha = 1f
        card.timer.alpha = 1f
    }

    /**
     * Stops the timer loop, cancels animations, stops retry animations, unbinds the players from
     * their views and removes the overlay from its parent.
     */
    fun detach() {
        timerHandler.removeCallbacks(timerTick)
        cards.values.forEach {
            it.recordingAnimator?.cancel()
            it.retry.refreshAnimation(false)
            it.video.player = null
        }
        (overlay.parent as? ViewGroup)?.removeView(overlay)
    }
}
