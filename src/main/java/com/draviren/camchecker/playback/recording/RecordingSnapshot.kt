/*
 * What a recorder reports to its panel: state, the failure and its message, the files written and
 * the recorded duration.
 */
package com.draviren.camchecker.playback.recording

/**
 * failureCode names the failure ("recording_disk_full"); reason is the text shown as a toast.
 * outputs are the files written (paths, or document URIs in a chosen folder); durationMs adds up
 * the written segments' durations.
 */
data class RecordingSnapshot(
    val state: RecordingState = RecordingState.IDLE,
    val failureCode: String? = null,
    val reason: String? = null,
    val outputs: List<String> = emptyList(),
    val durationMs: Long = 0L,
)
