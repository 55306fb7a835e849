/*
 * Test helper: runs the main looper in small steps, with real time passing for worker threads and the
 * stand-in, until condition holds; fails after the given seconds.
 */
package com.draviren.camchecker

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

fun waitFor(seconds: Int = 30, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }
}
