/*
 * Records why a stream could not be resolved or played: each entry goes to the log and the last
 * few are kept in preferences, newest last.
 */
package com.draviren.camchecker.playback

import android.content.Context
import android.util.Log

object PlaybackDiagnostics {
    private const val KEEP = 20

    /** stage is where it failed ("resolve", "retry", "player"); reason is a short text. */
    fun record(context: Context, site: String, stage: String, reason: String) {
        val entry = "$site $stage: $reason".replace('\n', ' ')
        Log.w("CamCheckerPlayback", entry)
        // Workers and the main thread both record, so the read-modify-write is serialised.
        synchronized(this) {
            val prefs = prefs(context)
            val kept = (recent(context) + entry).takeLast(KEEP)
            prefs.edit().putString("entries", kept.joinToString("\n")).apply()
        }
    }

    /** The kept entries, oldest first. */
    fun recent(context: Context): List<String> =
        prefs(context).getString("entries", null)?.split("\n").orEmpty()

    /** For example IOException("HTTP 404") gives "IOException: HTTP 404". */
    fun reason(error: Throwable): String =
        listOfNotNull(error.javaClass.simpleName, error.message).joinToString(": ")

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("playback_diagnostics", Context.MODE_PRIVATE)
}
