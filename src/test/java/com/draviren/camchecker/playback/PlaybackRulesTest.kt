/*
 * The rules of PlaybackPolicy and the failure paths of SiteStreamResolver.
 */
package com.draviren.camchecker.playback

import com.draviren.camchecker.StubServer
import com.draviren.camchecker.data.OnlineModel
import java.io.IOException
import java.util.concurrent.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackRulesTest {
    @Test
    fun policyPlaysAllOrTheFullscreenOneAndNoneInTheBackground() {
        // With no fullscreen id and the app in the foreground, every added id plays, and an id
        // that was never added does not.
        val policy = PlaybackPolicy()
        policy.add("a")
        policy.add("b")
        assertTrue(policy.shouldPlay("a") && policy.shouldPlay("b"))
        assertFalse(policy.shouldPlay("unknown"))
        // Fullscreen narrows playback to that one id.
        policy.fullscreen("b")
        assertFalse(policy.shouldPlay("a"))
        assertTrue(policy.shouldPlay("b"))
        // Going to the background stops even the fullscreen id.
        policy.foreground(false)
        assertFalse(policy.shouldPlay("b"))
        policy.foreground(true)
        // Back in the foreground and out of fullscreen, all added ids play again.
        policy.exitFullscreen()
        assertTrue(policy.shouldPlay("a"))
        policy.fullscreen("a")
        // Removing the fullscreen id also ends fullscreen, so the remaining b plays.
        policy.remove("a")
        assertNull(policy.fullscreenId)
        assertFalse(policy.shouldPlay("a"))
        assertTrue(policy.shouldPlay("b"))
    }

    @Test
    fun resolverFailsOnWhatIsNoPlaylistAndOnCancellation() {
        // The stub lists only alice on chaturbate as online; bob is absent, which gives the last
        // IOException case.
        val stub = StubServer.start("""{"online": [{"site": "chaturbate", "name": "alice"}]}""")
        try {
            val resolver = SiteStreamResolver()
            val page = "${stub.url}/site/chaturbate/alice"
            // Each call gets its own uncancelled StreamCancellation.
            fun resolve(model: OnlineModel) = resolver.resolve(model, StreamCancellation())
            // A plain page for an online model resolves to the stub server's HLS master playlist
            // URL for that site and name.
            assertEquals("${stub.url}/hls/chaturbate/alice/master.m3u8", resolve(OnlineModel("chaturbate", "alice", page)).playlistUrl)
            // An embedded URL that answers HTML, a page without a playlist URL, an offline model.
            assertThrows(IOException::class.java) { resolve(OnlineModel("chaturbate", "alice", page, streamUrl = page)) }
            assertThrows(IOException::class.java) { resolve(OnlineModel("chaturbate", "alice", "${stub.url}/api/version")) }
            assertThrows(IOException::class.java) { resolve(OnlineModel("chaturbate", "bob", "${stub.url}/site/chaturbate/bob")) }
            // Cancelled before the call, the same page that resolved above throws
            // CancellationException instead.
            val cancelled = StreamCancellation().apply { cancel() }
            assertThrows(CancellationException::class.java) { resolver.resolve(OnlineModel("chaturbate", "alice", page), cancelled) }
        } finally {
            stub.stop()
        }
    }
}
