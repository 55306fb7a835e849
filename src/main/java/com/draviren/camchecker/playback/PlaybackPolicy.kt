/*
 * Decides which panel players play: every registered panel while the screen is in front and none
 * is fullscreen, only the fullscreen one while one is, and none while the screen is in the
 * background.
 */
package com.draviren.camchecker.playback

class PlaybackPolicy {
    private val panels = linkedSetOf<String>()
    /** The model is made by the visible screen, which reports foreground(false) when it stops (not for a rotation). */
    private var foreground = true

    var fullscreenId: String? = null
        private set

    fun add(id: String) {
        panels += id
    }

    /** Removing the fullscreen panel leaves fullscreen. */
    fun remove(id: String) {
        panels -= id
        if (fullscreenId == id) fullscreenId = null
    }

    /** Ids of panels that are not registered are ignored. */
    fun fullscreen(id: String) {
        if (id in panels) fullscreenId = id
    }

    fun exitFullscreen() {
        fullscreenId = null
    }

    fun foreground(value: Boolean) {
        foreground = value
    }

    fun shouldPlay(id: String): Boolean =
        foreground && id in panels && (fullscreenId == null || fullscreenId == id)
}
