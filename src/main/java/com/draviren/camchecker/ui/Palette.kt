/*
 * The app's colours, and two small helpers the screens share: rounded backgrounds and site display names.
 */
package com.draviren.camchecker.ui

import android.graphics.drawable.GradientDrawable

object Palette {
    const val background = 0xFF121417.toInt()
    const val surface = 0xFF1E2227.toInt()
    const val text = 0xFFF2F4F7.toInt()
    const val muted = 0xFF9AA3AE.toInt()
    const val accent = 0xFF4FC3F7.toInt()
    const val warning = 0xFFFFB74D.toInt()
    const val live = 0xFFFF5252.toInt()
}

/** A filled rectangle with rounded corners of the given radius in pixels. */
fun rounded(color: Int, radius: Int) = GradientDrawable().apply {
    setColor(color)
    cornerRadius = radius.toFloat()
}

private val siteNames = mapOf(
    "bongacams" to "BongaCams",
    "cam4" to "CAM4",
    "camsoda" to "CamSoda",
    "chaturbate" to "Chaturbate",
    "flirt4free" to "Flirt4Free",
    "livejasmin" to "LiveJasmin",
    "myfreecams" to "MyFreeCams",
    "streamate" to "Streamate",
    "stripchat" to "Stripchat",
)

/** The site's display name; an unknown site shows as given, capitalised. */
fun siteCaption(site: String) = siteNames[site.lowercase()] ?: site.replaceFirstChar { it.uppercase() }
