/*
 * One playable choice for a tracked match: the site appearance and its resolved stream.
 */
package com.draviren.camchecker.playback

import com.draviren.camchecker.data.OnlineModel

data class PlayChoice(val model: OnlineModel, val stream: ResolvedStream)
