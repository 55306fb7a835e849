/*
 * The application: holds the one repository of the process, starts the texts in the stored language, and
 * creates what the playback screens need (stream resolver, renderers for the muted panel players, recorders).
 * WorkManager starts on demand from getWorkManagerConfiguration(), so catalog sync works without the
 * androidx.startup provider.
 */
package com.draviren.camchecker

import android.app.Application
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.RenderersFactory
import androidx.work.Configuration
import com.draviren.camchecker.data.AppRepository
import com.draviren.camchecker.data.BackendClient
import com.draviren.camchecker.data.ClientSettings
import com.draviren.camchecker.i18n.Strings
import com.draviren.camchecker.playback.ResolvedStream
import com.draviren.camchecker.playback.SiteStreamResolver
import com.draviren.camchecker.playback.recording.RecordingSession
import com.draviren.camchecker.playback.recording.RecordingSnapshot

open class CamCheckerApp : Application(), Configuration.Provider {
    val repository: AppRepository by lazy { AppRepository(this) }

    /** Background work (the catalog sync at launch and the periodic one) runs while this is true. */
    val backgroundEnabled = true

    override fun onCreate() {
        super.onCreate()
        Strings.init(this)
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    /** The backend at the one base-URL setting, read anew so a changed setting takes effect at once. */
    fun backend() = BackendClient(ClientSettings(this).backendUrl)

    fun createStreamResolver() = SiteStreamResolver()

    fun createVideoRenderers(): RenderersFactory = DefaultRenderersFactory(this)

    fun createRecorder(
        stream: ResolvedStream,
        name: String,
        onSnapshot: (RecordingSnapshot) -> Unit,
    ) = RecordingSession(this, stream, name, onSnapshot)

    /** The newest Android version the backend offers, or null when it can't be reached. */
    fun latestAndroidVersion(): String? = runCatching { backend().latestAndroidVersion() }.getOrNull()
}
