/*
 * Records one panel's live stream. A worker thread reads the stream's HLS playlist (of a master
 * playlist, its highest-bandwidth variant) about once per target duration and appends each segment
 * it has not seen yet, in media-sequence order, to one .ts file per session: in the document tree
 * chosen in Settings, or else in the app's own recordings folder. Snapshots of the state reach the
 * callback on the main thread.
 */
package com.draviren.camchecker.playback.recording

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.util.Log
import com.draviren.camchecker.data.ClientSettings
import com.draviren.camchecker.i18n.Strings
import com.draviren.camchecker.playback.ResolvedStream
import com.draviren.camchecker.playback.StreamCancellation
import com.draviren.camchecker.playback.httpGet
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong

class RecordingSession(
    context: Context,
    stream: ResolvedStream,
    private val name: String,
    private val onSnapshot: (RecordingSnapshot) -> Unit,
) {
    private val context = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /** Replaced from the main thread by updateStream() and on the worker after a refresh. */
    @Volatile
    private var stream = stream
    @Volatile
    private var refresh: ((StreamCancellation) -> ResolvedStream)? = null
    /** Cancelled by stop(), so a refresh still resolving gives up. */
    private val cancellation = StreamCancellation()
    /** Counted down by stop(); the worker waits on it between polls, so a stop wakes it at once. */
    private val stopped = CountDownLatch(1)
    /**
     * Guards the fields below. Snapshots are posted while holding it, so they reach the callback
     * in the order the state changed.
     */
    private val lock = Any()
    private var state = RecordingState.IDLE
    private var outputs = emptyList<String>()
    private var durationMs = 0L
    private var worker: Thread? = null
    private var finished = false
    /** Worker only: the master playlist read last and its chosen variant, which later polls read instead. */
    private var variant: Pair<String, String>? = null

    private class Segment(val url: String, val durationMs: Long)

    /** first is the media sequence of the first segment. */
    private class Playlist(val first: Long, val targetMs: Long, val segments: List<Segment>)

    fun start() {
        synchronized(lock) {
            if (worker != null) return
            state = RecordingState.RECORDING
            post()
            worker = Thread(::record, "recording-$name").apply {
                isDaemon = true
                start()
            }
        }
    }

    /** Nothing is written while paused; segments that appear meanwhile are skipped. */
    fun pause() {
        synchronized(lock) {
            if (state != RecordingState.RECORDING) return
            state = RecordingState.PAUSED
            post()
        }
    }

    fun resume() {
        synchronized(lock) {
            if (state != RecordingState.PAUSED) return
            state = RecordingState.RECORDING
            post()
        }
    }

    /**
     * Reports STOPPING, and IDLE once the worker has closed the file. A session that already ended
     * (or never started) reports IDLE at once, so the panel never stays in STOPPING.
     */
    fun stop() {
        synchronized(lock) {
            if (state == RecordingState.STOPPING) return
            if (worker != null && !finished) {
                state = RecordingState.STOPPING
                cancellation.cancel()
                stopped.countDown()
            } else {
                state = RecordingState.IDLE
            }
            post()
        }
    }

    /** The next poll reads the new stream's playlist. */
    fun updateStream(stream: ResolvedStream) {
        this.stream = stream
    }

    /** Lets the worker resolve the source again when the playlist stops answering. */
    fun refreshSource(refresh: (StreamCancellation) -> ResolvedStream) {
        this.refresh = refresh
    }

    private fun record() {
        var output: OutputStream? = null
        var failure: Throwable? = null
        // The highest media sequence written or skipped; nothing at or below it is written again.
        var last = -1L
        var misses = 0
        var refreshed = false
        try {
            while (stopped.count > 0L) {
                val url = stream.playlistUrl
                val playlist = runCatching { playlist(variant?.takeIf { it.first == url }?.second ?: url) }.getOrNull()
                if (playlist == null) {
                    // The master, if any, is read again: its variants may have changed.
                    variant = null
                    // After three misses in a row the source is resolved again, once, when the
                    // panel gave a way to; otherwise the recording pauses with a reason.
                    if (isRecording() && ++misses >= 3) {
                        misses = 0
                        val refresh = refresh
                        if (refresh != null && !refreshed &&
                            runCatching { refresh(cancellation) }.onSuccess { stream = it }.isSuccess
                        ) {
                            refreshed = true
                        } else {
                            refreshed = false
                            pauseFor("recording_stream_lost")
                        }
                    }
                    if (stopped.await(2_000, TimeUnit.MILLISECONDS)) break
                    continue
                }
                misses = 0
                refreshed = false
                // A window wholly below what was written means the stream started over.
                if (playlist.first + playlist.segments.size - 1 < last) last = playlist.first - 1
                for ((index, segment) in playlist.segments.withIndex()) {
                    val sequence = playlist.first + index
                    if (sequence <= last) continue
                    if (stopped.count == 0L) break
                    // A failed segment ends this pass; the next poll tries it again while listed.
                    val bytes = if (isRecording()) runCatching { httpGet(segment.url) }.getOrNull() ?: break else null
                    // Paused before or during the download: the segment is skipped, not written.
                    if (bytes != null && isRecording()) {
                        val out = output ?: open().also { output = it }
                        out.write(bytes)
                        out.flush()
                        synchronized(lock) {
                            durationMs += segment.durationMs
                            post()
                        }
                    }
                    last = sequence
                }
                if (stopped.await(playlist.targetMs, TimeUnit.MILLISECONDS)) break
            }
        } catch (error: Throwable) {
            failure = error
        }
        runCatching { output?.close() }.onFailure { if (failure == null) failure = it }
        synchronized(lock) {
            finished = true
            val code = failure?.let {
                Log.w("CamCheckerRecording", "Recording $name failed", it)
                if (diskFull(it)) "recording_disk_full" else "recording_failed"
            }
            state = if (code == null) RecordingState.IDLE else RecordingState.ERROR
            post(code, code)
        }
    }

    private fun isRecording() = synchronized(lock) { state == RecordingState.RECORDING }

    private fun pauseFor(reasonKey: String) {
        synchronized(lock) {
            if (state != RecordingState.RECORDING) return
            state = RecordingState.PAUSED
            post(reasonKey = reasonKey)
        }
    }

    /** Call with lock held. The reason text is looked up on the main thread. */
    private fun post(failureCode: String? = null, reasonKey: String? = null) {
        val snapshot = RecordingSnapshot(state, failureCode, null, outputs, durationMs)
        main.post {
            onSnapshot(if (reasonKey == null) snapshot else snapshot.copy(reason = Strings.t(reasonKey)))
        }
    }

    /** The file for this session, named from the model and the start time, e.g. alice_20250101_120000.ts. */
    private fun open(): OutputStream {
        val fileName = name.replace(UNSAFE, "_") + "_" +
            SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(Date()) + ".ts"
        val tree = ClientSettings(context).recordingTreeUri
        val (output, location) = if (tree != null) {
            val treeUri = Uri.parse(tree)
            val folder = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri))
            val document = DocumentsContract.createDocument(context.contentResolver, folder, "video/mp2t", fileName)
                ?: throw IOException("Cannot create $fileName in $tree")
            val stream = context.contentResolver.openOutputStream(document)
                ?: throw IOException("Cannot open $document")
            stream to document.toString()
        } else {
            val folder = File(context.getExternalFilesDir(null) ?: context.filesDir, "recordings")
            if (!folder.isDirectory && !folder.mkdirs()) throw IOException("Cannot create $folder")
            // A second session of the same model within the same second gets a numbered name.
            var file = File(folder, fileName)
            var number = 1
            while (file.exists()) file = File(folder, fileName.removeSuffix(".ts") + "_${number++}.ts")
            FileOutputStream(file) to file.path
        }
        synchronized(lock) { outputs = listOf(location) }
        return output
    }

    /** Reads a media playlist; a master playlist gives (and keeps in variant) its highest-BANDWIDTH variant's. */
    private fun playlist(url: String): Playlist {
        val lines = String(httpGet(url), Charsets.UTF_8).lines().map(String::trim)
        if (lines.firstOrNull { it.isNotEmpty() } != "#EXTM3U") throw IOException("Not an HLS playlist: $url")
        // In a master playlist each #EXT-X-STREAM-INF line is followed by its variant's URI.
        lines.indices.filter { lines[it].startsWith("#EXT-X-STREAM-INF:") && it + 1 < lines.size }
            .maxByOrNull { BANDWIDTH.find(lines[it])?.groupValues?.get(1)?.toLongOrNull() ?: 0L }
            ?.let { index ->
                val media = URL(URL(url), lines[index + 1]).toString()
                variant = url to media
                return playlist(media)
            }
        var first = 0L
        var targetMs = 2_000L
        var durationMs = 0L
        val segments = mutableListOf<Segment>()
        for (line in lines) when {
            line.startsWith("#EXT-X-MEDIA-SEQUENCE:") -> first = line.substringAfter(':').toLongOrNull() ?: 0L
            line.startsWith("#EXT-X-TARGETDURATION:") ->
                targetMs = ((line.substringAfter(':').toDoubleOrNull() ?: 2.0) * 1000).roundToLong()
            line.startsWith("#EXTINF:") ->
                durationMs = ((line.substringAfter(':').substringBefore(',').toDoubleOrNull() ?: 0.0) * 1000).roundToLong()
            line.isNotEmpty() && !line.startsWith("#") -> {
                segments += Segment(URL(URL(url), line).toString(), durationMs)
                durationMs = 0L
            }
        }
        return Playlist(first, targetMs.coerceIn(1_000L, 10_000L), segments)
    }

    /** ENOSPC shows in the message of the IOException or of one of its causes. */
    private fun diskFull(error: Throwable) = generateSequence(error) { it.cause }.any {
        val message = it.message.orEmpty()
        "ENOSPC" in message || "No space left on device" in message
    }

    private companion object {
        val UNSAFE = Regex("[^A-Za-z0-9._-]")
        val BANDWIDTH = Regex("[:,]BANDWIDTH=(\\d+)")
    }
}
