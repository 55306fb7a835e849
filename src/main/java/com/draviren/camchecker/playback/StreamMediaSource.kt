/*
 * The media3 source a panel's player plays: the stream's live HLS playlist over plain HTTP.
 */
package com.draviren.camchecker.playback

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource

class StreamMediaSource(context: Context, stream: ResolvedStream) {
    val mediaSource: MediaSource = HlsMediaSource.Factory(
        DefaultHttpDataSource.Factory()
            .setUserAgent(Util.getUserAgent(context, "CamChecker"))
            .setConnectTimeoutMs(10_000)
            .setReadTimeoutMs(15_000)
            .setAllowCrossProtocolRedirects(true),
    ).createMediaSource(MediaItem.fromUri(stream.playlistUrl))

    /**
     * The player given mediaSource owns its loaders and connections and frees them on stop() or
     * release(), which follow every close(); this object holds nothing else to free.
     */
    fun close() = Unit
}
