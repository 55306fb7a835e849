/*
 * The device's own settings, kept in SharedPreferences "client_settings": the stream layout, the
 * recording behaviour around fullscreen, the recording folder and the backend's base URL. Every
 * property reads and writes the preferences directly, so separate instances always agree.
 */
package com.draviren.camchecker.data

import android.content.Context

class ClientSettings(context: Context) {
    private val preferences = context.getSharedPreferences("client_settings", Context.MODE_PRIVATE)

    /** True shows the video panels as a grid, false as a feed one under another. */
    var streamGrid: Boolean
        get() = preferences.getBoolean("streamGrid", false)
        set(value) = preferences.edit().putBoolean("streamGrid", value).apply()

    /** Columns of the grid: 2, 3 or 4. */
    var streamGridColumns: Int
        get() = preferences.getInt("streamGridColumns", 2)
        set(value) = preferences.edit().putInt("streamGridColumns", value).apply()

    var pauseRecordingsOnFullscreen: Boolean
        get() = preferences.getBoolean("pauseRecordingsOnFullscreen", false)
        set(value) = preferences.edit().putBoolean("pauseRecordingsOnFullscreen", value).apply()

    var resumeRecordingsAfterFullscreen: Boolean
        get() = preferences.getBoolean("resumeRecordingsAfterFullscreen", false)
        set(value) = preferences.edit().putBoolean("resumeRecordingsAfterFullscreen", value).apply()

    /** The chosen document tree for recordings; null means the app's default folder. */
    var recordingTreeUri: String?
        get() = preferences.getString("recordingTreeUri", null)
        set(value) = preferences.edit().putString("recordingTreeUri", value).apply()

    /** Base URL of the backend that serves the catalog, the model database and the version. */
    var backendUrl: String
        get() = preferences.getString("backendUrl", null) ?: "https://api.camchecker.example"
        set(value) = preferences.edit().putString("backendUrl", value).apply()
}
