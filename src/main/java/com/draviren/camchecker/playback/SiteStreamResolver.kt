/*
 * Finds a model's live HLS stream. An embedded stream URL is used as it is; otherwise the model's
 * page is read and the first HLS playlist URL in it is taken. Either way the playlist is fetched
 * and must be an HLS playlist. Runs on a worker thread; throws IOException or
 * CancellationException.
 */
package com.draviren.camchecker.playback

import com.draviren.camchecker.data.OnlineModel
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class SiteStreamResolver {

    fun resolve(model: OnlineModel, cancellation: StreamCancellation): ResolvedStream {
        cancellation.check()
        val playlistUrl = model.streamUrl?.takeIf { it.isNotBlank() } ?: run {
            val page = read(model.url)
            cancellation.check()
            PLAYLIST_URL.find(page)?.value
                ?: throw IOException("No HLS playlist on ${model.url}")
        }
        val playlist = read(playlistUrl)
        cancellation.check()
        // A live page may still answer with HTML or an error text; only a real playlist counts.
        if (!playlist.trimStart().startsWith("#EXTM3U")) {
            throw IOException("Not an HLS playlist: $playlistUrl")
        }
        return ResolvedStream(playlistUrl)
    }

    private fun read(url: String) = String(httpGet(url), Charsets.UTF_8)

    companion object {
        /** Lowercase names of the sites the app knows (each has its site_<name> drawable). */
        val SUPPORTED: Set<String> = setOf(
            "bongacams", "cam4", "camsoda", "chaturbate", "flirt4free",
            "livejasmin", "myfreecams", "streamate", "stripchat",
        )

        /** An http(s) URL ending in .m3u8, with an optional query; stops at quotes, spaces and tags. */
        private val PLAYLIST_URL = Regex("""https?://[^\s"'<>\\]+?\.m3u8(?:\?[^\s"'<>\\]*)?""")
    }
}

/** A GET of url's body, shared by the resolver and the recorder; any answer outside 2xx is an IOException. */
internal fun httpGet(url: String): ByteArray {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        val code = connection.responseCode
        if (code !in 200..299) throw IOException("HTTP $code for $url")
        return connection.inputStream.use { it.readBytes() }
    } finally {
        connection.disconnect()
    }
}
