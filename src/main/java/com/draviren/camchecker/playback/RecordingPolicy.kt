/*
 * Decides which panels' recordings may run. A requested recording runs unless the user paused it,
 * its player is unhealthy, the app is in the background, or it waits for another panel's
 * fullscreen. StreamStackModel asks shouldRecord() in reconcileRecordings() and starts, pauses or
 * resumes the recorders to match.
 */
package com.draviren.camchecker.playback

/** Keyed by panel id; used on the main thread only. */
class RecordingPolicy {
    private val requested = mutableSetOf<String>()
    private val pausedByUser = mutableSetOf<String>()
    private val unhealthy = mutableSetOf<String>()
    /** Recordings paused because another panel went fullscreen. */
    private val pausedForFullscreen = mutableSetOf<String>()
    /**
     * Recordings already handled for the current fullscreen panel, so a later call for the same
     * panel pauses only newly started ones, not those the user resumed meanwhile.
     */
    private val fullscreenSeen = mutableSetOf<String>()
    private var fullscreenId: String? = null
    /**
     * Leaving the screen (onStop, but not a rotation's) pauses every recording, and coming back
     * resumes them. The file is finished when the model is cleared.
     */
    private var foreground = true

    fun start(id: String) {
        requested += id
        pausedByUser -= id
        pausedForFullscreen -= id
        fullscreenSeen -= id
    }

    fun stop(id: String) {
        requested -= id
        pausedByUser -= id
        pausedForFullscreen -= id
        fullscreenSeen -= id
    }

    fun pause(id: String) {
        if (id in requested) pausedByUser += id
    }

    /** Also lifts a pause for another panel's fullscreen: the user asked for this one. */
    fun resume(id: String) {
        pausedByUser -= id
        pausedForFullscreen -= id
    }

    fun requested(id: String) = id in requested

    fun shouldRecord(id: String) = foreground && id in requested && id !in pausedByUser &&
        id !in unhealthy && id !in pausedForFullscreen

    /** Kept for every panel, requested or not, since the player reports only changes. */
    fun healthy(id: String, value: Boolean) {
        if (value) unhealthy -= id else unhealthy += id
    }

    fun foreground(value: Boolean) {
        foreground = value
    }

    /**
     * fullscreenId is the panel now fullscreen, or null. With pauseOthers, entering fullscreen
     * pauses the other requested recordings; on leaving (or switching panels) they resume when
     * resumeAfter is set and otherwise stay paused as if the user had paused them.
     */
    fun fullscreen(fullscreenId: String?, pauseOthers: Boolean, resumeAfter: Boolean) {
        if (fullscreenId != this.fullscreenId) {
            if (!resumeAfter) pausedByUser += pausedForFullscreen - setOfNotNull(fullscreenId)
            pausedForFullscreen.clear()
            fullscreenSeen.clear()
            this.fullscreenId = fullscreenId
        }
        if (fullscreenId == null || !pauseOthers) return
        pausedForFullscreen += requested - fullscreenSeen - fullscreenId
        fullscreenSeen += requested
    }
}
