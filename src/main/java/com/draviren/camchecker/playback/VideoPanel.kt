/*
 * One open video panel: the model it shows, its muted player and current stream and source, the
 * retry and error state the overlay draws, and the recording state StreamStackModel keeps for it.
 * StreamStackModel mutates these fields in place and republishes the list.
 */
package com.draviren.camchecker.playback

import androidx.media3.common.TrackSelectionParameters
import androidx.media3.exoplayer.ExoPlayer
import com.draviren.camchecker.data.OnlineModel
import com.draviren.camchecker.playback.recording.RecordingSession
import com.draviren.camchecker.playback.recording.RecordingSnapshot

/** id is the lowercase "site:name" key. */
class VideoPanel(
    val id: String,
    val model: OnlineModel,
    val player: ExoPlayer,
    var stream: ResolvedStream,
) {
    /** Null while a retry resolves again. */
    var source: StreamMediaSource? = null
    var retrying = false
    /** Text shown with the retry control; null while the stream is fine. */
    var error: String? = null
    /** Width over height of the video; 16:9 until the player reports a size. */
    var aspect = 16f / 9f
    /** Width and height reported in grid mode; null restores originalTrackSelection. */
    var gridViewport: Pair<Int, Int>? = null
    var recorder: RecordingSession? = null
    /** Whether the recorder should run; null until a recorder exists. */
    var recordingDesired: Boolean? = null
    /** Outputs and duration carried over from earlier recorder sessions of the same request. */
    var previousOutputs: List<String> = emptyList()
    var previousDurationMs = 0L
    var recording = RecordingSnapshot()
    /** The player's parameters at creation, which grid viewports build upon. */
    val originalTrackSelection: TrackSelectionParameters = player.trackSelectionParameters
    val recordingTimer = RecordingTimer()
}
