/*
 * The time a panel's recording timer shows: the recorded duration of the latest snapshot, counted
 * on with the clock while recording and frozen otherwise.
 */
package com.draviren.camchecker.playback

import com.draviren.camchecker.playback.recording.RecordingSnapshot
import com.draviren.camchecker.playback.recording.RecordingState

/** Times are SystemClock.elapsedRealtime() values; results are in milliseconds. */
class RecordingTimer {
    private var snapshot = RecordingSnapshot()
    private var since = 0L

    /**
     * The panel calls this on every render, so an unchanged snapshot keeps its start time and the
     * count is not set back.
     */
    fun update(snapshot: RecordingSnapshot, elapsedRealtime: Long) {
        if (snapshot == this.snapshot) return
        this.snapshot = snapshot
        since = elapsedRealtime
    }

    fun value(elapsedRealtime: Long): Long =
        if (snapshot.state == RecordingState.RECORDING) {
            snapshot.durationMs + (elapsedRealtime - since).coerceAtLeast(0L)
        } else {
            snapshot.durationMs
        }
}
