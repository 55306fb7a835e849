/*
 * A resolved live stream: the HLS playlist URL that a panel's player and a recorder read.
 */
package com.draviren.camchecker.playback

/** The stream of one model on one site, as SiteStreamResolver found it. */
data class ResolvedStream(val playlistUrl: String)
