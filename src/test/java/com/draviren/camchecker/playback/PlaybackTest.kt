/*
 * The playback jobs from MainActivity against the stand-in: probe, play, the panel controls and retry.
 */
package com.draviren.camchecker.playback

import com.draviren.camchecker.waitFor
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.draviren.camchecker.CamCheckerApp
import com.draviren.camchecker.StubServer
import com.draviren.camchecker.data.ClientSettings
import com.draviren.camchecker.data.OnlineMatch
import com.draviren.camchecker.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Each test calls start first, which launches a fresh stub server and MainActivity, so the
 * lateinit fields below are only usable after that call.
 */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    /**
     * Two online entries for the one tracked name on two different sites; only the second is
     * marked embedded.
     */
    private val chaturbate = """{"site": "chaturbate", "name": "alice"}"""
    private val stripchat = """{"site": "stripchat", "name": "Alice", "embedded": true}"""
    /**
     * Left uninitialised if a test fails before start, which is why the cleanup checks
     * isInitialized.
     */
    private lateinit var stub: StubServer
    private lateinit var activity: MainActivity
    private lateinit var model: StreamStackModel

    /**
     * Builds the backend JSON with the given online entries joined by commas; the database lists
     * only alice, so every online entry here matches that one tracked model.
     */
    private fun data(vararg online: String) = """{"androidVersion": "1.0.0", "sites": {"chaturbate": "ok"},
        "online": [${online.joinToString()}], "database": [{"name": "alice"}]}"""

    /** Starts the stand-in and the main screen, and waits for the synced match of alice. */
    private fun start(vararg online: String): OnlineMatch {
        stub = StubServer.start(data(*online))
        val app = RuntimeEnvironment.getApplication() as CamCheckerApp
        ClientSettings(app).backendUrl = stub.url
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        model = ViewModelProvider(activity)[StreamStackModel::class.java]
        var match: OnlineMatch? = null
        // The also block stores the first match while the condition tests it, so the found match
        // is returned without querying the snapshot again.
        waitFor { app.repository.snapshot().matches.firstOrNull().also { match = it } != null }
        return match!!
    }


    /**
     * Runs the model's probe and returns the playable choices it recorded for this tracked id, in
     * the model's order.
     */
    private fun probed(match: OnlineMatch): List<PlayChoice> {
        model.probe(match, "v1")
        // A probe is finished once its tracked id has left the checking set.
        waitFor { match.tracked.id !in model.checking.value.orEmpty() }
        // A tracked id with no availability entry yields an empty list rather than null.
        return model.availability.value.orEmpty()[match.tracked.id].orEmpty()
    }

    /**
     * Cards carry the tag video-panel:<panel id>; this returns null once a panel's card is gone,
     * which the close step relies on.
     */
    private fun card(id: String): ViewGroup? = activity.window.decorView.findViewWithTag("video-panel:$id")
    /**
     * first throws if no open panel has this id, so callers must only ask for panels already
     * opened.
     */
    private fun panel(id: String) = model.panels.value.orEmpty().first { it.id == id }
    private fun ready(id: String) = waitFor { panel(id).player.playbackState == Player.STATE_READY }

    /**
     * Robolectric has no codecs, so no renderer reads the stream and a failing load never reaches
     * the player; a pass-through H.264 decoder lets the video renderer read it.
     */
    private fun passThroughDecoder() {
        val avc = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) }
        val level = MediaCodecInfo.CodecProfileLevel().apply {
            profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
            level = MediaCodecInfo.CodecProfileLevel.AVCLevel51
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setProfileLevels(arrayOf(level))
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()).build())
        // Both buffers hold 1 shl 20 = 1,048,576 bytes, and the lambda copies each input buffer to
        // the output unchanged, so frames pass through without real decoding.
        ShadowMediaCodec.addDecoder("test.avc", ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output -> output.put(input) })
        // Without this, media3 would keep the decoder list it cached earlier and never see the
        // codec just added.
        MediaCodecUtil.clearDecoderInfoCache()
    }

    @After
    fun stop() {
        if (::stub.isInitialized) stub.stop()
        // media3 caches the decoders it found in a static; later tests must not see the test decoder.
        MediaCodecUtil.clearDecoderInfoCache()
    }

    @Test
    fun probeListsTheStreamableSites() {
        val elsewhere = """{"site": "elsewhere", "name": "alice"}"""
        // Four online entries go into the first sync; the probe then runs against the rewritten
        // data below.
        val match = start(chaturbate, stripchat, """{"site": "camsoda", "name": "alice"}""", elsewhere)
        // camsoda goes offline after the sync, so its resolve fails; elsewhere stays online but is no supported site.
        stub.write(data(chaturbate, stripchat, elsewhere))
        assertEquals(listOf("chaturbate", "stripchat"), probed(match).map { it.model.site })
        // The failed resolve is still recorded in the activity's recent diagnostics even though it
        // yields no choice.
        assertTrue(PlaybackDiagnostics.recent(activity).any { it.startsWith("camsoda resolve") })
    }

    @Test
    fun playChoosesASiteAndReachesReady() {
        val match = start(chaturbate, stripchat)
        probed(match)
        activity.play(match)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        ready("stripchat:alice")
        assertTrue(card("stripchat:alice") != null)
        // A newly opened panel starts muted (volume 0) but set to play as soon as it is ready.
        assertEquals(0f, panel("stripchat:alice").player.volume)
        assertTrue(panel("stripchat:alice").player.playWhenReady)
    }

    @Test
    fun gridSelectFullscreenBackAndClose() {
        // The grid setting must be stored before start builds the activity, since the layout is
        // chosen when the screen is set up.
        ClientSettings(RuntimeEnvironment.getApplication()).streamGrid = true
        // Every probed choice is opened, giving two panels and two cards.
        probed(start(chaturbate, stripchat)).forEach(model::open)
        val a = card("chaturbate:alice")!!
        val b = card("stripchat:alice")!!
        // Both tiles share one grid row.
        assertSame(a.parent, b.parent)
        assertEquals(LinearLayout.HORIZONTAL, (a.parent as LinearLayout).orientation)
        // Card children: video, select layer, retry, fullscreen, close.
        a.getChildAt(1).performClick()
        assertEquals("chaturbate:alice", model.selectedPanelId)
        // Child 3 is the fullscreen button; the card moves into the fullscreen container, and the
        // other panel stops playing while this one keeps going.
        b.getChildAt(3).performClick()
        assertSame(activity.window.decorView.findViewWithTag<View>("video-fullscreen"), b.parent)
        assertFalse(panel("chaturbate:alice").player.playWhenReady)
        assertTrue(panel("stripchat:alice").player.playWhenReady)
        // Back leaves fullscreen: the policy clears its fullscreen id, the card returns to the
        // shared row and the paused panel plays again.
        activity.onBackPressedDispatcher.onBackPressed()
        assertNull(model.policy.fullscreenId)
        assertSame(a.parent, b.parent)
        assertTrue(panel("chaturbate:alice").player.playWhenReady)
        // The player is kept in a local because closing removes the panel from the list, after
        // which panel() would throw.
        val player = panel("stripchat:alice").player
        // Child 4 is the close button; it removes the card and panel and releases the player.
        b.getChildAt(4).performClick()
        assertNull(card("stripchat:alice"))
        assertTrue(player.isReleased)
        assertEquals(listOf("chaturbate:alice"), model.panels.value!!.map { it.id })
    }

    @Test
    fun retryPlaysAgainOnceTheModelIsBack() {
        val id = "chaturbate:alice"
        // The decoder must be registered before the player is built so a failing reload actually
        // reaches the player as an error.
        passThroughDecoder()
        val choice = probed(start(chaturbate)).single()
        model.open(choice)
        ready(id)
        // With no online entries the model goes offline on the server, so the playing panel's next
        // load fails and sets its error.
        stub.write(data())
        waitFor { panel(id).error != null }
        val retry = card(id)!!.getChildAt(2)
        assertEquals(View.VISIBLE, retry.visibility)
        // The model is put back online before the click so the retry can resolve and play again.
        stub.write(data(chaturbate))
        retry.performClick()
        // retrying is already true right after the click, before any background work finishes.
        assertTrue(panel(id).retrying)
        waitFor { !panel(id).retrying }
        assertNull(panel(id).error)
        assertEquals(Player.STATE_READY, panel(id).player.playbackState)
    }
}
