package com.dalrerio.mail.desktop

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

/** Bundled typefaces — Plus Jakarta Sans (`Fonts.text`) and Space Grotesk
 *  (`Fonts.heading`). Each family is `null` when any of its resources
 *  can't be loaded, so callers can fall back to the platform default.
 *
 *  Loaded once at first access (lazy). */
internal object Fonts {
    private fun load(name: String, weight: FontWeight): Font? = runCatching {
        // A missing resource makes `!!` throw. runCatching turns that, and any read or Font
        // failure, into null.
        val bytes = Fonts::class.java.getResourceAsStream("/fonts/$name.ttf")!!.use { it.readBytes() }
        Font(identity = "eagle-$name", data = bytes, weight = weight)
    }.getOrNull()

    /** Plus Jakarta Sans family. Built by combining the four bundled
     *  weights; `null` unless all four load. */
    val text: FontFamily? by lazy {
        val faces = listOf(
            load("PlusJakartaSans-Regular", FontWeight.Normal),
            load("PlusJakartaSans-Medium", FontWeight.Medium),
            load("PlusJakartaSans-SemiBold", FontWeight.SemiBold),
            load("PlusJakartaSans-Bold", FontWeight.Bold),
        ).filterNotNull()
        // One failed weight drops the whole family. For example, three of four loaded yields null,
        // not a partial family.
        if (faces.size == 4) FontFamily(faces) else null
    }

    /** Space Grotesk family for headings; `null` unless all three weights load. */
    val heading: FontFamily? by lazy {
        val faces = listOf(
            load("SpaceGrotesk-Medium", FontWeight.Medium),
            load("SpaceGrotesk-SemiBold", FontWeight.SemiBold),
            load("SpaceGrotesk-Bold", FontWeight.Bold),
        ).filterNotNull()
        // Same all-or-nothing rule: two of three loaded yields null.
        if (faces.size == 3) FontFamily(faces) else null
    }
}
