/*
 * A cancel flag for one stream resolve. The resolver checks it between its network steps, so a
 * replaced probe or retry stops at the next step instead of finishing its work.
 */
package com.draviren.camchecker.playback

import java.util.concurrent.CancellationException

/** Set from the main thread, read on the worker that resolves. */
class StreamCancellation {
    @Volatile
    var cancelled = false
        private set

    fun cancel() {
        cancelled = true
    }

    /** Throws CancellationException once cancel() has been called. */
    fun check() {
        if (cancelled) throw CancellationException("Stream resolve cancelled")
    }
}
