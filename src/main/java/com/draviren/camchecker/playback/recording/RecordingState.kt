/*
 * The states a recording goes through, as the panel shows them.
 */
package com.draviren.camchecker.playback.recording

/** IDLE before start and after a finished stop; ERROR when the recording ended on a failure. */
enum class RecordingState { IDLE, RECORDING, PAUSED, STOPPING, ERROR }
