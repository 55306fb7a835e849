/*
 * Recording panels of the stand-in's live stream through MainActivity's stream model: into the
 * default folder with pause, resume and stop, and into a chosen document tree where a full disk
 * stops the other recordings.
 */
package com.draviren.camchecker.playback

import com.draviren.camchecker.waitFor
import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.DocumentsContract
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import com.draviren.camchecker.StubServer
import com.draviren.camchecker.data.ClientSettings
import com.draviren.camchecker.data.OnlineModel
import com.draviren.camchecker.i18n.Strings
import com.draviren.camchecker.playback.recording.RecordingState
import com.draviren.camchecker.ui.MainActivity
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The stub server and activity are built as property initialisers, so each test gets a fresh
 * instance; the backend URL is stored inside run before the activity is built so its launch sync
 * uses it.
 */
@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    private val stub = StubServer.start(
        """{"online": [{"site": "chaturbate", "name": "alice"}, {"site": "chaturbate", "name": "fullbob"}]}""",
    )
    /**
     * The controller is kept so a test can recreate the activity as a rotation would.
     */
    private val controller = run {
        ClientSettings(RuntimeEnvironment.getApplication()).backendUrl = stub.url
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }
    private val activity = controller.get()
    /**
     * The ViewModel outlives recreate, so panels fetched through it stay valid across the rotation
     * below.
     */
    private val model = ViewModelProvider(activity).get(StreamStackModel::class.java)

    @After
    fun stopStub() = stub.stop()

    @Test
    fun recordsPausesResumesAndStopsInTheDefaultFolder() {
        val panel = open("alice", fromPage = true)
        activity.toggleRecording(panel.id)
        waitFor { panel.recording.state == RecordingState.RECORDING && panel.recording.durationMs > 0 }
        val file = File(panel.recording.outputs.single())
        // The expected folder falls back to filesDir when no external files dir exists, matching
        // the recording output location.
        assertEquals(File(activity.getExternalFilesDir(null) ?: activity.filesDir, "recordings"), file.parentFile)
        // A rotation recreates the screen without pausing the recording.
        val states = mutableListOf<RecordingState>()
        // Records the panel's recording state each time the panel list emits, catching any pause
        // during recreation.
        model.panels.observeForever { states += panel.recording.state }
        controller.recreate()
        idle(300)
        assertFalse(RecordingState.PAUSED in states)

        activity.toggleRecording(panel.id)
        waitFor { panel.recording.state == RecordingState.PAUSED }
        idle(300)
        val size = file.length()
        // The timer is read against elapsedRealtime so it can be compared before and after idling.
        val timer = panel.recordingTimer.value(SystemClock.elapsedRealtime())
        // 4,000 ms of real and looper time pass while paused; neither file size nor timer may
        // change.
        idle(4_000)
        assertEquals(size, file.length())
        assertEquals(timer, panel.recordingTimer.value(SystemClock.elapsedRealtime()))

        activity.toggleRecording(panel.id)
        waitFor { panel.recording.state == RecordingState.RECORDING && file.length() > size }
        assertTrue(panel.recordingTimer.value(SystemClock.elapsedRealtime()) > timer)
        model.stopRecording(panel.id)
        assertEquals(RecordingState.STOPPING, panel.recording.state)
        waitFor { panel.recording.state == RecordingState.IDLE }
        // The file holds the master playlist's variant as MPEG-TS packets: each starts with the sync byte 0x47.
        val bytes = file.readBytes()
        // MPEG-TS packets are 188 bytes long, so byte 188 is the first byte of the second packet.
        assertEquals(listOf(0x47, 0x47), listOf(bytes[0].toInt(), bytes[188].toInt()))
        // No playlist tags in the bytes shows the recorder saved media segments, not the playlist
        // text.
        assertFalse(String(bytes, Charsets.ISO_8859_1).contains("#EXT"))
    }

    @Test
    fun recordsIntoTheChosenTreeAndAFullDiskStopsTheOthers() {
        // Registers TreeProvider under the authority used in the tree URI stored next.
        Robolectric.setupContentProvider(TreeProvider::class.java, "test.tree")
        ClientSettings(activity).recordingTreeUri = "content://test.tree/tree/recordings"
        val alice = open("alice")
        activity.toggleRecording(alice.id)
        waitFor { alice.recording.durationMs > 0 }
        // This name starts with full, so TreeProvider sends its writes to /dev/full and the
        // recording fails at once.
        val full = open("fullbob")
        activity.toggleRecording(full.id)
        // The disk-full failure on one panel also stops the other recording, which returns to IDLE
        // rather than ERROR.
        waitFor { full.recording.state == RecordingState.ERROR && alice.recording.state == RecordingState.IDLE }
        assertEquals("recording_disk_full", full.recording.failureCode)
        assertEquals(Strings.t("recording_disk_full"), ShadowToast.getTextOfLatestToast())
        assertFalse(model.recordingPolicy.requested(alice.id))
        val output = Uri.parse(alice.recording.outputs.single())
        assertEquals("test.tree", output.authority)
        // The output's document id equals the display name, so the file of that name in cacheDir
        // must hold data.
        assertTrue(File(activity.cacheDir, DocumentsContract.getDocumentId(output)).length() > 0)
    }

    /** Opens a panel of the media playlist, or of the stream resolved from the model's page (a master playlist). */
    private fun open(name: String, fromPage: Boolean = false): VideoPanel {
        val site = OnlineModel("chaturbate", name, "${stub.url}/site/chaturbate/$name")
        // fromPage resolves the site page on the stub server into a master playlist; otherwise the
        // panel plays the media playlist URL directly.
        val stream = if (fromPage) SiteStreamResolver().resolve(site, StreamCancellation()) else ResolvedStream("${stub.url}/hls/chaturbate/$name/live.m3u8")
        model.open(PlayChoice(site, stream))
        // The panel just opened is the last in the list; the call returns only once its player
        // reports STATE_READY.
        return model.panels.value!!.last().also { waitFor { it.player.playbackState == Player.STATE_READY } }
    }

    /** Real time passes too, for the recorder's worker and the stand-in. */
    private fun idle(ms: Long) {
        // Runs ms / 20 steps, each sleeping 20 ms and advancing the main looper 20 ms; for example
        // 300 gives 15 steps.
        repeat((ms / 20).toInt()) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** A document tree in the cache folder; documents of "full..." models write to /dev/full (ENOSPC). */
    class TreeProvider : ContentProvider() {
        override fun onCreate() = true

        /** createDocument: the new document's id is its display name. */
        override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply {
            // The parent folder URI arrives in the extras under uri; the !! makes the call throw
            // if it is absent.
            val folder = extras!!.getParcelable<Uri>("uri")!!
            val name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)!!
            // Using the display name as document id lets openFile recover the name with
            // getDocumentId.
            putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(folder, name))
        }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val name = DocumentsContract.getDocumentId(uri)
            // Any other name writes to a cache file of the same name, which the tree test reads
            // back.
            val file = if (name.startsWith("full")) File("/dev/full") else File(context!!.cacheDir, name)
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_CREATE)
        }

        /**
         * The remaining provider operations are unsupported here and return null or 0.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = null
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
