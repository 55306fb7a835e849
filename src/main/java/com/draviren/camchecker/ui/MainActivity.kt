/*
 * Builds the main screen in code: a header with the app version and menu, a status block with the
 * online count and catalog age, an update banner, a refresh row, warnings, and a list of tracked
 * models that are online. Data flows from reload(), which loads an AppSnapshot in the background,
 * into render(), which fills every view. render() also runs again on the 30-second tick and on
 * every change in the catalog-sync work state, so it reads the shared fields current, busy and
 * syncRunning instead of taking them as arguments. Playback and recording go through
 * StreamStackModel, whose availability and checking LiveData feed the list adapter. The views
 * assigned in onCreate must exist before any render call.
 */
package com.draviren.camchecker.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.draviren.camchecker.data.AppSnapshot
import com.draviren.camchecker.data.ClientSettings
import com.draviren.camchecker.data.OnlineMatch
import com.draviren.camchecker.data.OnlineModel
import com.draviren.camchecker.i18n.Strings
import com.draviren.camchecker.playback.StreamStackModel
import com.draviren.camchecker.sync.SyncScheduler
import com.draviren.camchecker.updates.ReleaseUpdateModel
import java.time.Instant

class MainActivity : DataActivity() {
    /**
     * Obtained through ViewModelProvider, so stream state outlives recreation on rotation or
     * language change. The lazy lookup waits until first use, when the activity is already set up.
     */
    private val videos: StreamStackModel by lazy {
        ViewModelProvider(this).get(StreamStackModel::class.java)
    }
    private val updates: ReleaseUpdateModel by lazy {
        ViewModelProvider(this).get(ReleaseUpdateModel::class.java)
    }
    private lateinit var count: TextView
    private lateinit var detail: TextView
    private lateinit var age: TextView
    private lateinit var notice: TextView
    private lateinit var empty: TextView
    private lateinit var refresh: TextView
    private lateinit var updateNotice: TextView
    /**
     * Last snapshot from reload(). It stays null until the first successful load, so the tick and
     * the sync observer skip rendering until then.
     */
    private var current: AppSnapshot? = null
    /**
     * Set by the catalog-sync work observer. render() uses it to relabel and disable the refresh
     * button while a sync runs.
     */
    private var syncRunning = false
    /**
     * Read from the live configuration on every access, so it always matches the current
     * orientation.
     */
    private val landscape: Boolean
        get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    /**
     * Progress text shown under the site summary: the running worker's phase, a generic updating
     * label, a waiting label for queued work, or null when idle.
     */
    private var busy: String? = null
    private var videoOverlay: VideoStackOverlay? = null
    /**
     * Recording id held while the storage permission dialog is open. onRequestPermissionsResult
     * consumes it.
     */
    private var pendingRecording: String? = null
    /**
     * Adapter callbacks. The favorite toggle flips the flag in a background task and then reloads.
     * The probe callback asks the stream model to check a model against the current catalog's
     * generatedAt.
     */
    private val rows by lazy {
        OnlineModelsAdapter(
            this,
            { match ->
                background({ repository.favorite(match.tracked.id, !match.tracked.isFavorite) }) { reload() }
            },
            ::openSite,
            ::play,
            { videos.probe(it, current?.catalog?.generatedAt.orEmpty()) }
        )
    }
    /**
     * Bound to the main looper, so tick runs on the UI thread and may touch views.
     */
    private val ticker = Handler(Looper.getMainLooper())
    // Язык, с которым построен интерфейс; если при возврате на экран он
    // сменился, экран пересоздаётся.
    private var renderedLanguage = Strings.language
    // Раз в 30 секунд перерисовывает снимок и проверяет обновление приложения.
    private val tick = object : Runnable {
        override fun run() {
            current?.let(::render)
            checkAppVersion()
            // Reposts itself, so the loop continues until onPause removes it. Because onResume
            // posts it at once, every resume renders and checks the version immediately.
            ticker.postDelayed(this, 30_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores expanded rows before the adapter is attached. On a fresh start the empty array
        // leaves every row collapsed.
        rows.restoreExpandedIds(
            savedInstanceState?.getLongArray("expandedModels") ?: LongArray(0)
        )
        // A recording that waits for the storage permission outlives a rotation during the dialog.
        pendingRecording = savedInstanceState?.getString("pendingRecording")
        val header = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(20), dp(10), dp(8), 0)
        }
        // Версия приложения в шапке.
        @Suppress("DEPRECATION")
        val installedVersion = packageManager.getPackageInfo(packageName, 0).versionName
        header.addView(
            label("CamChecker ${installedVersion.orEmpty()}", 21f, bold = true).apply {
                gravity = Gravity.CENTER_VERTICAL
                tag = "app-title"
            },
            LinearLayout.LayoutParams(0, dp(56), 1f)
        )
        // Меню: общая база и настройки.
        lateinit var menuButton: TextView
        // The lateinit local lets the click lambda refer to the same button that this expression
        // creates, so the popup can anchor to it.
        menuButton = action("⋮", Strings.t("menu")) { showMenu(menuButton) }.apply { textSize = 30f }
        header.addView(menuButton, LinearLayout.LayoutParams(dp(48), dp(56)))
        root.addView(header)
        val status = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(16))
        }
        val countLine = LinearLayout(this).apply { gravity = Gravity.BOTTOM }
        count = label("—", 48f, bold = true).apply {
            contentDescription = Strings.t("online_count_description")
        }
        countLine.addView(count)
        countLine.addView(label(Strings.t("online_label"), 12f, Palette.accent, true).apply {
            setPadding(dp(12), 0, 0, dp(7))
        })
        status.addView(countLine)
        age = label(Strings.t("catalog_not_received"), 15f, Palette.muted).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(6) }
        }
        status.addView(age)
        detail = label("", 12f, Palette.muted).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(5) }
        }
        status.addView(detail)
        root.addView(status)
        updateNotice = label("", 12f, Palette.muted).apply {
            tag = "app-update-notice"
            visibility = View.GONE
            setPadding(dp(20), dp(4), dp(20), dp(8))
            setOnClickListener {
                runCatching {
                    // A failure to open is ignored here, while openSite shows a toast.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/#android-download")))
                }
            }
        }
        // Inserted directly after the header, so the banner sits above the status block in both
        // orientations.
        root.addView(updateNotice, root.indexOfChild(header) + 1)
        updates.availableVersion.observe(this) { version ->
            updateNotice.text = version?.let { Strings.t("app_update_available", "version" to it) }.orEmpty()
            updateNotice.visibility = if (version == null) View.GONE else View.VISIBLE
        }
        val heading = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(20), 0, dp(8), 0)
        }
        heading.addView(
            label(Strings.t("your_models"), 11f, Palette.muted, true),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        )
        // The button is disabled by render() while syncRunning is true, which prevents repeated
        // requests during a sync.
        refresh = action(Strings.t("refresh")) { SyncScheduler.request(this, true) }
        heading.addView(refresh)
        root.addView(heading)
        notice = label("", 13f, Palette.warning).apply {
            visibility = View.GONE
            setPadding(dp(20), dp(8), dp(20), dp(12))
        }
        root.addView(notice)
        if (landscape) {
            // В альбомной ориентации счётчик встаёт в шапку вместо заголовка,
            // а строка с кнопкой «Обновить» и предупреждения скрываются.
            header.removeViewAt(0)
            root.removeView(status)
            // detail stays assigned, so render() keeps writing to it even though it is not in the
            // layout.
            status.removeView(detail)
            // Index 1 of countLine is the "online" caption. render() makes up for its absence with
            // the online_count wording.
            countLine.removeViewAt(1)
            count.textSize = 18f
            age.textSize = 12f
            age.maxLines = 1
            age.ellipsize = TextUtils.TruncateAt.END
            status.setPadding(0, 0, dp(8), 0)
            status.gravity = Gravity.CENTER_VERTICAL
            (age.layoutParams as LinearLayout.LayoutParams).topMargin = dp(2)
            header.setPadding(dp(20), dp(4), dp(8), dp(4))
            menuButton.layoutParams.height = dp(48)
            header.addView(
                status,
                0,
                LinearLayout.LayoutParams(0, dp(48), 1f)
            )
            root.removeView(heading)
            root.removeView(notice)
        }
        root.addView(line())
        val list = FrameLayout(this)
        list.addView(RecyclerView(this).apply {
            // Rows are recycled when the screen goes, which stops a row's endless spinner with it.
            layoutManager = LinearLayoutManager(this@MainActivity).apply { recycleChildrenOnDetach = true }
            adapter = rows
            // Together with the bottom padding, this lets the last row scroll clear of the screen
            // edge instead of being cut off.
            clipToPadding = false
            setPadding(0, 0, 0, dp(12))
        }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        empty = label(Strings.t("first_catalog_loading"), 16f, Palette.muted).apply {
            gravity = Gravity.CENTER
            setPadding(dp(32), dp(32), dp(32), dp(32))
        }
        // The empty-state label overlays the list in the same frame. render() toggles it according
        // to whether there are matches.
        list.addView(empty, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Zero height with weight 1 makes the list fill whatever vertical space the header rows
        // leave.
        root.addView(list, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        // Оверлей видео поверх всей разметки экрана.
        videoOverlay = VideoStackOverlay(this, videos, root.parent as ViewGroup)
        // Both LiveData trigger the same merge because the adapter takes availability and checking
        // together.
        videos.availability.observe(this) { onAvailabilityChanged() }
        videos.checking.observe(this) { onAvailabilityChanged() }
        WorkManager.getInstance(this).getWorkInfosForUniqueWorkLiveData("catalog-sync")
            .observe(this) { items ->
                val running = items.firstOrNull { it.state == WorkInfo.State.RUNNING }
                syncRunning = running != null
                // Example: a RUNNING item with a phase shows that phase. RUNNING without a phase
                // shows "updating". No running item but one ENQUEUED or BLOCKED shows
                // "waiting_update". An empty list gives null.
                busy = running?.progress?.getString(
                    "phase"
                ) ?: if (running != null) Strings.t("updating") else {
                    if (items.any {
                            it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.BLOCKED
                        }) {
                        Strings.t("waiting_update")
                    } else {
                        null
                    }
                }
                // Redraws from the cached snapshot, so the busy text and refresh button update
                // without reloading data.
                current?.let(::render)
            }
        requestNotificationPermission()
        // Runs only on a fresh start, not on recreation, so rotating the screen does not request a
        // new sync. It also requires background work to be enabled.
        if (savedInstanceState == null && app.backgroundEnabled) {
            SyncScheduler.request(this, reason = "launch")
        }
    }

    override fun onResume() {
        super.onResume()
        if (renderedLanguage != Strings.language) {
            recreate()
            return
        }
        // Re-lays out the overlay on every resume, since it lives outside root and may need
        // adjusting after returning to the screen.
        videoOverlay?.refreshLayout()
        // onPause removes this callback, so pause and resume never stack two tick loops.
        ticker.post(tick)
    }

    /**
     * Сверяет установленную версию с последней доступной.
     */
    private fun checkAppVersion() {
        @Suppress("DEPRECATION")
        val installedVersion = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        // The latest version is passed as a lambda, so whether and when to fetch it is left to
        // ReleaseUpdateModel.check.
        updates.check(installedVersion) { app.latestAndroidVersion() }
    }

    override fun onPause() {
        ticker.removeCallbacks(tick)
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, so the stream model knows whether the screen is visible.
        videos.foreground(true)
    }

    override fun onStop() {
        // A rotation's stop is followed at once by the new screen's start, so players and recordings run on.
        if (!isChangingConfigurations) videos.foreground(false)
        super.onStop()
    }

    override fun onDestroy() {
        // Detaches the overlay before the activity goes away, because it was attached to the
        // parent of root.
        videoOverlay?.detach()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Раскрытые строки переживают пересоздание экрана.
        outState.putLongArray("expandedModels", rows.expandedIds())
        outState.putString("pendingRecording", pendingRecording)
        super.onSaveInstanceState(outState)
    }

    override fun reload() {
        // A failed load is ignored. current and the screen keep the previous snapshot.
        background({ repository.snapshot() }) { result ->
            result.onSuccess {
                current = it
                render(it)
            }
        }
    }

    private fun render(snapshot: AppSnapshot) {
        // The dash tells "no catalog yet" apart from a catalog with zero matches.
        val total = if (snapshot.catalog == null) "—" else snapshot.matches.size.toString()
        // В альбомной ориентации подпись «онлайн» убрана, поэтому число
        // подписываем словом.
        count.text = if (landscape) Strings.t("online_count", "count" to total) else total
        // A timestamp that fails to parse becomes null. That shows the not-received text and skips
        // the stale warning.
        val generatedAt = snapshot.catalog?.generatedAt?.let {
            runCatching { Instant.parse(it).toEpochMilli() }.getOrNull()
        }
        age.text = generatedAt?.let {
            Strings.t(
                "updated_minutes",
                "minutes" to ((System.currentTimeMillis() - it).coerceAtLeast(0) / 60_000)
            )
        } ?: Strings.t("catalog_not_received")
        val complete = snapshot.catalog?.sites?.count { it.status == "ok" } ?: 0
        val partial = snapshot.catalog?.sites?.count { it.status == "partial" } ?: 0
        val siteCount = snapshot.catalog?.sites?.size ?: 0
        // Example: with 5 sites and a sync phase, the summary comes first and the phase follows on
        // a new line. With no sites, the phase appears alone without a leading newline. A blank
        // result hides the view.
        detail.text = listOfNotNull(
            if (siteCount == 0) {
                null
            } else {
                Strings.t(
                    "site_summary",
                    "sites" to siteCount,
                    "complete" to complete,
                    "partial" to partial
                ).trim()
            },
            busy?.let { if (siteCount == 0) it else "\n$it" }
        ).joinToString("")
        detail.visibility = if (detail.text.isBlank()) View.GONE else View.VISIBLE
        val warnings = mutableListOf<String>()
        if (snapshot.error.isNotBlank()) warnings += snapshot.error
        // Partial and failed sites are listed by name in separate warnings, joined with commas.
        snapshot.catalog?.sites?.filter { it.status == "partial" }?.map { it.site }
            ?.takeIf { it.isNotEmpty() }
            ?.let { warnings += Strings.t("partial_sites", "sites" to it.joinToString(", ")) }
        snapshot.catalog?.sites?.filter { it.status == "error" }?.map { it.site }
            ?.takeIf { it.isNotEmpty() }
            ?.let { warnings += Strings.t("missing_sites", "sites" to it.joinToString(", ")) }
        // The catalog counts as stale once it is older than one hour (60 * 60_000 ms).
        if (generatedAt != null && System.currentTimeMillis() - generatedAt > 60 * 60_000) {
            warnings += Strings.t("catalog_stale")
        }
        // Uses the same condition as requestNotificationPermission. The warning appears when the
        // app wants notifications but the Android 13+ permission is not granted.
        if (repository.notificationsEnabled && Build.VERSION.SDK_INT >= 33 && ContextCompat
                .checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager
                .PERMISSION_GRANTED
        ) {
            warnings += Strings.t("notifications_android_disabled")
        }
        notice.text = warnings.joinToString("\n")
        notice.visibility = if (warnings.isEmpty()) View.GONE else View.VISIBLE
        refresh.text = if (syncRunning) Strings.t("updating") else Strings.t("refresh")
        refresh.isEnabled = !syncRunning
        rows.submitList(snapshot.matches)
        // The catalog's model list is passed to the stream model only when a catalog exists.
        snapshot.catalog?.models?.let(videos::updateSources)
        // Раскрытые строки проверяем заново при каждом новом снимке.
        snapshot.matches.filter { it.tracked.id in rows.expandedIds() }.forEach {
            videos.probe(it, snapshot.catalog?.generatedAt.orEmpty())
        }
        empty.visibility = if (snapshot.matches.isEmpty()) View.VISIBLE else View.GONE
        // The order matters. A missing catalog is explained first, then an empty tracked list,
        // which depends on whether the initial import has happened. Only with a catalog and
        // tracked models does an empty list mean nobody is online.
        empty.text = when {
            snapshot.catalog == null -> if (snapshot.error.isNotBlank()) {
                Strings.t("catalog_download_failed")
            } else {
                Strings.t("first_catalog_loading")
            }
            snapshot.tracked.isEmpty() && !snapshot.imported -> Strings.t("initial_import_pending")
            snapshot.tracked.isEmpty() -> Strings.t("no_saved_models")
            else -> Strings.t("no_online_matches")
        }
    }

    /**
     * Меню шапки: общая база моделей и настройки.
     */
    private fun showMenu(anchor: View) {
        PopupMenu(this, anchor).apply {
            menu.add(Strings.t("model_database")).setOnMenuItemClickListener {
                startActivity(Intent(this@MainActivity, DatabaseActivity::class.java))
                true
            }
            menu.add(Strings.t("settings_title")).setOnMenuItemClickListener {
                startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
                true
            }
        }.show()
    }

    private fun requestNotificationPermission(force: Boolean = false) {
        // Returns early when notifications are off, on API levels below 33, or when the permission
        // is already granted.
        if (!repository.notificationsEnabled || Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) return
        val prefs = getPreferences(MODE_PRIVATE)
        // Asks at most once unless force is set. The flag is saved before the dialog appears, so a
        // denial is not asked again on the next launch.
        if (force || prefs.getBoolean("askedNotifications", false).not()) {
            prefs.edit().putBoolean("askedNotifications", true).apply()
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 10
            )
        }
    }

    /**
     * Включает или выключает запись. На Android 9 и ниже без выбранной папки
     * сначала запрашивается разрешение на запись в хранилище.
     */
    fun toggleRecording(id: String) {
        val needsFile = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
        if (needsFile &&
            ClientSettings(this).recordingTreeUri == null &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // The id is kept so the toggle can resume after the permission dialog closes.
            pendingRecording = id
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 11
            )
            return
        }
        videos.toggleRecording(id)
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 11 from toggleRecording is handled here. The notification request
        // needs no follow-up.
        if (requestCode != 11) return
        val pending = pendingRecording
        // Cleared before the result is checked, so an old id can never be replayed by a later
        // callback.
        pendingRecording = null
        // An empty grantResults array, as when the dialog is dismissed, counts as a denial and
        // shows the toast.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED && pending != null) {
            videos.toggleRecording(pending)
        } else {
            Toast.makeText(this, Strings.t("recording_storage_permission"), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Передаёт списку найденные потоки и модели, которые ещё проверяются.
     */
    private fun onAvailabilityChanged() {
        // Reduces each model's stream choices to the set of their OnlineModel entries, which is
        // the shape the adapter expects.
        rows.availability(
            videos.availability.value.orEmpty()
                .mapValues { (_, choices) -> choices.map { it.model }.toSet() },
            videos.checking.value.orEmpty()
        )
    }

    fun play(match: OnlineMatch) {
        val available = videos.availability.value?.get(match.tracked.id).orEmpty()
        // Does nothing when no stream is known for this model.
        if (available.isEmpty()) return
        // Единственный вариант открываем сразу, без диалога выбора.
        if (available.size == 1) {
            videos.open(available.first())
            return
        }
        // Dialog items keep the same order as available, so the clicked index maps straight back
        // to its choice.
        val sites = available.map {
            "${siteCaption(it.model.site)} · ${it.model.name}"
        }
        AlertDialog.Builder(this)
            .setTitle(Strings.t("choose_site"))
            .setItems(sites.toTypedArray()) { _, index -> videos.open(available[index]) }
            .setNegativeButton(Strings.t("cancel"), null)
            .show()
    }

    fun openSite(model: OnlineModel) {
        // Catches startActivity failures, such as no app able to open the link, and shows a toast
        // instead of crashing.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(model.url)))
        }.onFailure {
            Toast.makeText(this, Strings.t("browser_not_found"), Toast.LENGTH_SHORT).show()
        }
    }
}
