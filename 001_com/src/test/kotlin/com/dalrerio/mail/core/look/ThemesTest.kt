package com.dalrerio.mail.core.look

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ThemesTest {
    @Test
    fun `every theme reads at WCAG AA in both tones, both surfaces and high contrast`() {
        val bad = mutableListOf<String>()
        for (t in ColourTheme.entries) for (dark in listOf(false, true)) for (sf in Surfaces.entries)
            for (hc in listOf(false, true)) for (gradient in listOf(true, false)) {
                val s = Themes.scheme(t, dark, sf, hc, gradient)
                assertEquals(dark, s.dark)
                fun need(what: String, fg: Long, bg: Long, min: Double = Themes.TEXT) {
                    val c = Themes.contrast(fg, bg)
                    if (c < min) bad += "$t dark=$dark $sf hc=$hc g=$gradient $what %.2f".format(c)
                }
                need("onPrimary", s.onPrimary, s.primary)
                need("primary on surface", s.primary, s.surface)
                need("onSecondary", s.onSecondary, s.secondary)
                need("onTertiary", s.onTertiary, s.tertiary)
                need("onPrimaryContainer", s.onPrimaryContainer, s.primaryContainer)
                need("onSecondaryContainer", s.onSecondaryContainer, s.secondaryContainer)
                need("onTertiaryContainer", s.onTertiaryContainer, s.tertiaryContainer)
                need("onSurface", s.onSurface, s.surface)
                need("onBackground", s.onBackground, s.background)
                need("onSurfaceVariant", s.onSurfaceVariant, s.surfaceVariant)
                need("onBar", s.onBar, s.barFrom)
                need("onBar to", s.onBar, s.barTo)
                need("onMenuMuted", s.onMenuMuted, s.menu)
                need("onMenuSelected", s.onMenuSelected, s.menuSelected)
                need("success", s.success, s.surface)
                need("warning", s.warning, s.surface)
                need("outline", s.outline, s.surface, Themes.UI)
            }
        assertTrue(bad.isEmpty(), bad.joinToString("\n"))
    }

    @Test
    fun `contrast is the WCAG ratio and readable moves a colour until it passes`() {
        assertEquals(21.0, Themes.contrast(0xFF000000, 0xFFFFFFFF), 1e-9)
        assertEquals(1.0, Themes.contrast(0xFF777777, 0xFF777777), 1e-9)
        val grey = 0xFFAAAAAA
        assertTrue(Themes.contrast(grey, 0xFFFFFFFF) < Themes.TEXT)
        assertTrue(Themes.contrast(Themes.readable(grey, 0xFFFFFFFF, Themes.TEXT, dark = false), 0xFFFFFFFF) >= Themes.TEXT)
        assertTrue(Themes.contrast(Themes.readable(0xFF555555, 0xFF121212, Themes.TEXT, dark = true), 0xFF121212) >= Themes.TEXT)
    }
}
