/*
 * RecordingPolicy's rules: when a requested recording may run, and how fullscreen pauses others.
 */
package com.draviren.camchecker.playback

import org.junit.Assert.assertEquals
import org.junit.Test

class RecordingPolicyTest {
    @Test
    fun recordsWhenRequestedUnpausedHealthyVisibleAndNotWaitingForFullscreen() {
        val policy = RecordingPolicy()
        val running = { listOf("a", "b", "c").filter(policy::shouldRecord) }
        listOf("a", "b").forEach { policy.start(it); policy.healthy(it, true) }
        assertEquals(listOf("a", "b"), running())
        policy.healthy("a", false)
        assertEquals(listOf("b"), running())
        policy.healthy("a", true)
        policy.pause("b")
        assertEquals(listOf("a"), running())
        policy.resume("b")
        policy.foreground(false)
        assertEquals(emptyList<String>(), running())
        policy.foreground(true)

        // Fullscreen without the setting pauses nothing; with it, the others wait and come back
        // on leaving only with "resume after".
        policy.fullscreen("a", pauseOthers = false, resumeAfter = false)
        assertEquals(listOf("a", "b"), running())
        policy.fullscreen(null, pauseOthers = true, resumeAfter = true)
        policy.fullscreen("a", pauseOthers = true, resumeAfter = true)
        assertEquals(listOf("a"), running())
        policy.fullscreen(null, pauseOthers = true, resumeAfter = true)
        assertEquals(listOf("a", "b"), running())
        policy.fullscreen("a", pauseOthers = true, resumeAfter = false)
        // The user resumes b; a recording started meanwhile still waits for the fullscreen.
        policy.resume("b")
        policy.start("c")
        policy.healthy("c", true)
        policy.fullscreen("a", pauseOthers = true, resumeAfter = false)
        assertEquals(listOf("a", "b"), running())
        policy.fullscreen(null, pauseOthers = true, resumeAfter = false)
        assertEquals(listOf("a", "b"), running())
        policy.resume("c")
        policy.stop("a")
        assertEquals(listOf("b", "c"), running())
        assertEquals(false, policy.requested("a"))
    }
}
