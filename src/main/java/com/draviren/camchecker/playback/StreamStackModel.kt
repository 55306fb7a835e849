/*
 * Keeps a stack of video panels, each with its own muted ExoPlayer and media source, and tracks
 * which sites can stream a tracked match. probe() runs stream resolves on a small worker pool and
 * posts each result back to the main thread. Results are kept only while the job that started them
 * is still the current one. open() turns a resolved choice into a panel, and the panel's player
 * listener feeds health into recordingPolicy, restarts on a lost live window, or clears
 * availability after a failure. policy decides which players play, and reconcileRecordings()
 * starts, pauses or resumes recorders to match recordingPolicy. Panels are mutated in place, and
 * publish() re-emits a copied list so observers see the change.
 */
package com.draviren.camchecker.playback

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import com.draviren.camchecker.CamCheckerApp
import com.draviren.camchecker.data.ClientSettings
import com.draviren.camchecker.data.OnlineMatch
import com.draviren.camchecker.data.OnlineModel
import com.draviren.camchecker.i18n.Strings
import com.draviren.camchecker.playback.recording.RecordingSession
import com.draviren.camchecker.playback.recording.RecordingSnapshot
import com.draviren.camchecker.playback.recording.RecordingState
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors

/** Holds the open video panels with their players and recordings, and probes stream availability. */
class StreamStackModel(application: Application) : AndroidViewModel(application) {

    /**
     * Observers only see panel changes when publish() assigns a new list, because the VideoPanel
     * objects are mutated in place.
     */
    val panels = MutableLiveData<List<VideoPanel>>(emptyList())
    /**
     * Maps each tracked id to its resolved choices, sorted by site then name. The list is reset to
     * empty when a probe starts and grows as results arrive.
     */
    val availability = MutableLiveData<Map<Long, List<PlayChoice>>>(emptyMap())
    /**
     * Holds the tracked ids whose probe still has resolves outstanding.
     */
    val checking = MutableLiveData<Set<Long>>(emptySet())

    private val settings = ClientSettings(application)
    /**
     * Worker threads hand results to this handler, because LiveData.value may only be set on the
     * main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Probes and retries share these three workers, so any further resolves wait in the queue.
     */
    private val pool = Executors.newFixedThreadPool(3)
    private val resolver = (application as CamCheckerApp).createStreamResolver()
    val policy = PlaybackPolicy()
    val recordingPolicy = RecordingPolicy()
    /**
     * Keyed by tracked id. The stored Probe's identity is what lets posted results from a replaced
     * probe be dropped.
     */
    private val probes = mutableMapOf<Long, Probe>()
    /**
     * Keyed by panel id. Each retry replaces the entry, so only the newest retry passes the
     * identity check when its result is posted.
     */
    private val retries = mutableMapOf<String, StreamCancellation>()
    /**
     * Uses the same lowercase "site:name" form as panel ids, so retry() and recorder refreshes can
     * look up the latest model for a panel.
     */
    private var sourceModels: Map<String, OnlineModel> = emptyMap()
    /**
     * Set in onCleared(). Every posted callback and publish() checks it so nothing touches
     * LiveData after teardown.
     */
    private var cleared = false

    var selectedPanelId: String? = null
        private set

    /**
     * signature is the probe version joined with the appearances. completed stays null while
     * resolves are pending and then holds the time the probe finished.
     */
    private class Probe(val signature: String, var completed: Long? = null) {
        val cancellations = mutableListOf<StreamCancellation>()
        fun cancel() = cancellations.forEach { it.cancel() }
    }

    fun select(id: String) {
        if (selectedPanelId != id) {
            // Ids that belong to no open panel are ignored, so the selection always names an
            // existing panel or stays as it was.
            if (panels.value.orEmpty().none { it.id == id }) return
            selectedPanelId = id
            publish()
        }
    }

    /**
     * Limits track selection to the panel's on-screen size. For example, 640 by 360 yields
     * setViewportSize(640, 360, false). A null or non-positive dimension restores the panel's
     * original parameters. An unchanged viewport returns early, so the parameters are not rebuilt.
     */
    fun gridViewport(id: String, width: Int?, height: Int?) {
        val panel = panels.value.orEmpty().firstOrNull { it.id == id }
            ?: return
        val next = if (width != null && height != null && width > 0 && height > 0) width to height else null
        if (next == panel.gridViewport) return
        panel.gridViewport = next
        panel.player.trackSelectionParameters =
            if (next == null) panel.originalTrackSelection
            else panel.originalTrackSelection.buildUpon()
                .setViewportSize(next.first, next.second, false).build()
    }

    /**
     * Case-insensitive panel id. For example, site "Foo" and name "Ann" give "foo:ann".
     */
    private fun key(model: OnlineModel) =
        "${model.site}:${model.name}".lowercase()

    fun updateSources(models: List<OnlineModel>) {
        // If two models map to the same key, the later one in the list wins.
        sourceModels = models.associateBy(::key)
    }

    /**
     * The probe is skipped when the signature is unchanged and the previous run is either still
     * going or finished under 30 seconds ago. For example, a call 29 s after completion returns
     * early, while one at 31 s starts again. A new signature always cancels the old job and
     * restarts.
     */
    fun probe(match: OnlineMatch, version: String) {
        val signature = version + match.appearances
        val key = match.tracked.id
        val current = probes[key]
        if (current?.signature == signature &&
            (current.completed == null ||
                System.currentTimeMillis() - current.completed!! < 30_000)
        ) return
        // Cancels the old job's tokens. Any results it still posts fail the identity check in the
        // main-thread callback.
        current?.cancel()
        val job = Probe(signature)
        probes[key] = job
        checking.value = checking.value.orEmpty() + key
        availability.value = availability.value.orEmpty() + (key to emptyList())

        // Removes duplicate site and name pairs, keeps only sites the resolver supports, and sorts
        // them so resolves are submitted in a fixed order.
        val models = match.appearances
            .distinctBy { it.site to it.name }
            .filter { it.site.lowercase() in SiteStreamResolver.SUPPORTED }
            .sortedWith(compareBy({ it.site }, { it.name }))
        val found = mutableListOf<PlayChoice>()
        // Counts outstanding resolves. It is only decremented inside main-thread posts, so it
        // needs no locking.
        var pending = models.size
        // With no supported appearances, nothing is submitted, so the job is marked finished here
        // and its availability stays empty.
        if (pending == 0) {
            job.completed = System.currentTimeMillis()
            checking.value = checking.value.orEmpty() - key
        }
        models.forEach { model ->
            val cancellation = StreamCancellation().also(job.cancellations::add)
            pool.execute {
                // A failed or cancelled resolve gives a null choice but still counts down pending,
                // so checking clears once all work has reported.
                val result = runCatching {
                    cancellation.check()
                    PlayChoice(model, resolver.resolve(model, cancellation))
                }
                result.exceptionOrNull()?.let { error ->
                    if (error !is CancellationException) {
                        PlaybackDiagnostics.record(
                            getApplication(),
                            model.site,
                            "resolve",
                            PlaybackDiagnostics.reason(error),
                        )
                    }
                }
                val choice = result.getOrNull()
                main.post {
                    // Results are dropped once the model is cleared or a newer probe has taken
                    // this id.
                    if (cleared || probes[key] !== job) return@post
                    choice?.let(found::add)
                    // The whole sorted list is republished after every result, so available
                    // sources appear one at a time.
                    availability.value = availability.value.orEmpty() + (
                        key to found.sortedWith(
                            compareBy({ it.model.site }, { it.model.name }),
                        )
                    )
                    if (--pending == 0) {
                        job.completed = System.currentTimeMillis()
                        checking.value = checking.value.orEmpty() - key
                    }
                }
            }
        }
    }

    fun open(selected: PlayChoice) {
        val key = key(selected.model)
        // The panel id is the model key, so opening the same site and name twice does nothing.
        if (panels.value.orEmpty().any { it.id == key }) return
        val source = StreamMediaSource(getApplication(), selected.stream)
        val player = ExoPlayer.Builder(
            getApplication(),
            getApplication<CamCheckerApp>().createVideoRenderers(),
        ).setLoadControl(
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(1_500, 8_000, 500, 1_000)
                .setTargetBufferBytes(8 * 1024 * 1024)
                .build()
        ).build()
        val panel = VideoPanel(key, selected.model, player, selected.stream).apply {
            this.source = source
            player.volume = 0f
            player.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // READY marks the stream healthy. Buffering while the player should be
                    // playing, or reaching the end, marks it unhealthy. Buffering while paused
                    // leaves health unchanged.
                    if (playbackState == Player.STATE_READY) {
                        recordingPolicy.healthy(key, true)
                    } else if (playbackState == Player.STATE_BUFFERING && player.playWhenReady ||
                        playbackState == Player.STATE_ENDED
                    ) {
                        recordingPolicy.healthy(key, false)
                    }
                    // Reconciling on every state change lets recorders follow the player's health.
                    reconcileRecordings()
                    // A retry counts as finished only once the new source actually reaches READY.
                    if (playbackState == Player.STATE_READY && retrying) {
                        retrying = false
                        error = null
                        publish()
                    }
                }

                override fun onVideoSizeChanged(size: VideoSize) {
                    if (size.height > 0 && size.width > 0) {
                        // Accounts for non-square pixels. For example, 1280 by 720 with a pixel
                        // ratio of 1 gives an aspect of about 1.78.
                        aspect = size.width * size.pixelWidthHeightRatio / size.height
                    }
                    publish()
                }

                override fun onPlayerError(cause: PlaybackException) {
                    recordingPolicy.healthy(key, false)
                    reconcileRecordings()
                    if (cause.errorCode ==
                        PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
                    ) {
                        // Falling behind the live window is recovered silently by jumping back to
                        // the live edge and preparing again, with no error shown.
                        player.seekToDefaultPosition()
                        player.prepare()
                        return
                    }
                    retrying = false
                    error = Strings.t("backend_stream_retry_hint")
                    PlaybackDiagnostics.record(
                        getApplication(),
                        model.site,
                        "player",
                        Strings.t("backend_player_error", "code" to cause.errorCodeName),
                    )
                    // Drop the failed source from every availability list and restart probing.
                    availability.value = availability.value.orEmpty().mapValues { (_, choices) ->
                        choices.filterNot { it.model == selected.model }
                    }
                    // Cancelling and forgetting every probe means the next probe() call for any
                    // match starts fresh, whatever its signature.
                    probes.values.forEach { it.cancel() }
                    probes.clear()
                    checking.value = emptySet()
                    publish()
                }
            })
        }
        // The panel is registered with the policy and added before applyPlayback(), so
        // shouldPlay() and reconcileRecordings() can see it.
        policy.add(key)
        selectedPanelId = key
        panels.value = panels.value.orEmpty() + panel
        player.repeatMode = Player.REPEAT_MODE_ONE
        player.setMediaSource(source.mediaSource)
        player.prepare()
        applyPlayback()
    }

    /**
     * Does nothing while a retry is already running. Otherwise it tears down the current source,
     * marks recording unhealthy and stops the player before resolving again off the main thread.
     */
    fun retry(id: String) {
        val panel = panels.value.orEmpty().firstOrNull { it.id == id } ?: return
        if (panel.retrying) return
        val cancellation = StreamCancellation().also { retries[id] = it }
        panel.retrying = true
        panel.error = null
        panel.source?.close()
        panel.source = null
        recordingPolicy.healthy(id, false)
        reconcileRecordings()
        panel.player.stop()
        panel.player.clearMediaItems()
        publish()
        // Prefers the latest model from updateSources(). Without one, the panel's model is used
        // with its stream URL removed, so the resolver has to look the stream up.
        val fresh = sourceModels[id] ?: panel.model.copy(streamUrl = null)
        pool.execute {
            val result = runCatching {
                try {
                    resolver.resolve(fresh, cancellation)
                } catch (failure: IOException) {
                    // For this one site, when the model carries an embedded URL, an IOException
                    // leads to a second resolve without that URL. Every other failure is rethrown.
                    if (fresh.site != "bongacams" || fresh.streamUrl.isNullOrBlank()) throw failure
                    cancellation.check()
                    // Resolve again without the embedded stream URL.
                    resolver.resolve(fresh.copy(streamUrl = null), cancellation)
                }
            }
            main.post {
                if (cleared || retries[id] !== cancellation) return@post
                // Also drops the result if the panel was closed while the resolve was running.
                if (panels.value.orEmpty().none { it === panel }) return@post
                retries.remove(id)
                result.onSuccess { stream ->
                    panel.recorder?.updateStream(stream)
                    panel.stream = stream
                    val next = StreamMediaSource(getApplication(), stream)
                    panel.source = next
                    panel.player.setMediaSource(next.mediaSource)
                    panel.player.volume = 0f
                    panel.player.prepare()
                    // Whether the player starts again follows the current policy, not whatever it
                    // was doing before the retry.
                    panel.player.playWhenReady = policy.shouldPlay(id)
                }
                result.onFailure { error ->
                    panel.retrying = false
                    panel.error = Strings.t("backend_stream_restart_failed")
                    if (error !is CancellationException) {
                        PlaybackDiagnostics.record(
                            getApplication(),
                            fresh.site,
                            "retry",
                            PlaybackDiagnostics.reason(error),
                        )
                    }
                }
                publish()
            }
        }
    }

    fun close(id: String) {
        val panel = panels.value.orEmpty().firstOrNull { it.id == id } ?: return
        // Cancels any running retry, stops recording and drops the recorder reference. Late
        // recorder snapshots then fail the session identity check and are ignored.
        retries.remove(id)?.cancel()
        stopRecording(id)
        panel.recorder = null
        recordingPolicy.stop(id)
        val wasFullscreen = policy.fullscreenId == id
        policy.remove(id)
        // The panel leaves the policy first, so recording fullscreen handling sees that no panel
        // is fullscreen any more.
        if (wasFullscreen) updateRecordingFullscreen()
        panels.value = panels.value.orEmpty().filterNot { it.id == id }
        // The selection falls back to the last remaining panel, or to null when none are left.
        if (selectedPanelId == id) selectedPanelId = panels.value.orEmpty().lastOrNull()?.id
        panel.source?.close()
        // The player is released only after the panel has left the list, so nothing published
        // still refers to a live player.
        panel.player.release()
        applyPlayback()
    }

    fun fullscreen(id: String) {
        selectedPanelId = id
        // Calling this for the panel that is already fullscreen exits fullscreen instead.
        if (policy.fullscreenId == id) policy.exitFullscreen() else policy.fullscreen(id)
        updateRecordingFullscreen()
        applyPlayback()
    }

    fun exitFullscreen() {
        policy.exitFullscreen()
        updateRecordingFullscreen()
        applyPlayback()
    }

    fun foreground(value: Boolean) {
        policy.foreground(value)
        recordingPolicy.foreground(value)
        applyPlayback()
    }

    /**
     * Brings every player's playWhenReady in line with the policy, then reconciles recordings and
     * publishes, in that order.
     */
    private fun applyPlayback() {
        panels.value.orEmpty().forEach {
            it.player.playWhenReady = policy.shouldPlay(it.id)
        }
        reconcileRecordings()
        publish()
    }

    private fun updateRecordingFullscreen() {
        // Passes the current fullscreen panel and both user settings, so the recording policy can
        // pause or resume recordings around fullscreen.
        recordingPolicy.fullscreen(
            policy.fullscreenId,
            settings.pauseRecordingsOnFullscreen,
            settings.resumeRecordingsAfterFullscreen,
        )
    }

    /**
     * Works as a three-way switch. If no recording is requested, a fresh one starts. If one is
     * requested and recording, it pauses. If it is paused, it resumes. The call is ignored while a
     * stop is in progress.
     */
    fun toggleRecording(id: String) {
        val panel = panels.value.orEmpty().firstOrNull { it.id == id } ?: return
        if (panel.recording.state == RecordingState.STOPPING) return
        if (!recordingPolicy.requested(id)) {
            // A new request starts without outputs carried over from earlier sessions.
            panel.recorder = null
            panel.recordingDesired = null
            panel.previousOutputs = emptyList()
            panel.previousDurationMs = 0L
            panel.recording = RecordingSnapshot()
            recordingPolicy.start(id)
            // Health is seeded from the player's current state, because the listener only reports
            // changes.
            recordingPolicy.healthy(id, panel.error == null && panel.player.playbackState == Player.STATE_READY)
            updateRecordingFullscreen()
        } else if (recordingPolicy.shouldRecord(id)) recordingPolicy.pause(id) else {
            recordingPolicy.resume(id)
            recordingPolicy.healthy(id, panel.error == null && panel.player.playbackState == Player.STATE_READY)
        }
        reconcileRecordings()
        publish()
    }

    fun stopRecording(id: String) {
        val panel = panels.value.orEmpty().firstOrNull { it.id == id } ?: return
        recordingPolicy.stop(id)
        panel.recordingDesired = false
        if (panel.recorder != null) {
            // With a recorder running, the panel shows STOPPING. The recorder's later snapshot
            // sets the final state and ends the request.
            panel.recording = panel.recording.copy(state = RecordingState.STOPPING)
            panel.recorder?.stop()
        } else {
            panel.recording = panel.recording.copy(
                state = RecordingState.IDLE,
                failureCode = null,
            )
        }
        publish()
    }

    /**
     * For each panel with a recording request, a recorder is created lazily once recording may
     * run. Until then the panel is shown as PAUSED. An existing recorder is only paused or resumed
     * when the desired state actually changes.
     */
    private fun reconcileRecordings() {
        panels.value.orEmpty().forEach { panel ->
            if (!recordingPolicy.requested(panel.id)) return@forEach
            val shouldRecord = recordingPolicy.shouldRecord(panel.id)
            if (panel.recorder == null) {
                if (!shouldRecord) {
                    panel.recording = panel.recording.copy(state = RecordingState.PAUSED)
                    return@forEach
                }
                // lateinit lets the snapshot callback compare against its own session.
                lateinit var session: RecordingSession
                session = getApplication<CamCheckerApp>().createRecorder(
                    panel.stream,
                    panel.model.name,
                ) { snapshot ->
                    if (cleared || panel.recorder !== session) return@createRecorder
                    panels.value.orEmpty().firstOrNull { it === panel }
                        ?: return@createRecorder
                    // Include outputs and duration carried over from earlier sessions.
                    panel.recording = snapshot.copy(
                        outputs = panel.previousOutputs + snapshot.outputs,
                        durationMs = panel.previousDurationMs + snapshot.durationMs,
                    )
                    // When the disk is full, every other requested recording on other panels is
                    // stopped too.
                    if (snapshot.failureCode == "recording_disk_full") {
                        panels.value.orEmpty()
                            .filter { it !== panel && recordingPolicy.requested(it.id) }
                            .forEach { stopRecording(it.id) }
                    }
                    when {
                        // ERROR or IDLE ends the request. A PAUSED snapshot with a reason marks
                        // the panel paused and unhealthy and clears recordingDesired to match the
                        // recorder.
                        snapshot.state == RecordingState.ERROR ||
                            snapshot.state == RecordingState.IDLE ->
                                recordingPolicy.stop(panel.id)
                        snapshot.state == RecordingState.PAUSED &&
                            snapshot.reason != null -> {
                                recordingPolicy.pause(panel.id)
                                recordingPolicy.healthy(panel.id, false)
                                panel.recordingDesired = false
                            }
                    }
                    snapshot.reason?.let {
                        Toast.makeText(getApplication(), it, Toast.LENGTH_LONG).show()
                    }
                    publish()
                }
                // For this one site, the recorder can re-resolve its source, using the latest
                // model when one is known.
                if (panel.model.site == "chaturbate") {
                    val source = sourceModels[panel.id] ?: panel.model
                    session.refreshSource { cancellation -> resolver.resolve(source, cancellation) }
                }
                // The recorder is assigned before start(), so the first snapshots already pass the
                // identity check.
                panel.recorder = session
                panel.recordingDesired = true
                session.start()
            } else if (panel.recordingDesired != shouldRecord) {
                panel.recordingDesired = shouldRecord
                if (shouldRecord) panel.recorder?.resume() else panel.recorder?.pause()
            }
        }
    }

    private fun publish() {
        // Reassigns a copy so LiveData notifies observers even when only panel fields changed.
        if (!cleared) panels.value = panels.value.orEmpty().toList()
    }

    override fun onCleared() {
        // The flag is set first, so any callbacks already posted return without doing anything.
        // shutdownNow() then interrupts the workers before each panel's recorder, source and
        // player are released.
        cleared = true
        probes.values.forEach(Probe::cancel)
        retries.values.forEach(StreamCancellation::cancel)
        pool.shutdownNow()
        panels.value.orEmpty().forEach {
            it.recorder?.stop()
            it.source?.close()
            it.player.release()
        }
    }
}
