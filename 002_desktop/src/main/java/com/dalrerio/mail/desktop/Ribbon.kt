package com.dalrerio.mail.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
private fun SendIcon() {
    GlyphIcon(
        glyph = Glyph.SEND, size = 20.dp,
    )
}

@Composable
private fun ThemeToggleButton() {
    // The label names the state a click switches to, not the current one: while bridgeNight is on
    // it reads "Day view".
    val toggleText =
        if (Look.current.bridgeNight)
            "Day view"
        else
            "Bridge night"

    RibbonButton(
        text = toggleText,
        onClick = {
            Look.set(Look.current.copy(bridgeNight = !Look.current.bridgeNight))
        },
        iconContent = {
            GlyphIcon(
                glyph = if (Look.current.bridgeNight) Glyph.SUN else Glyph.MOON,
                size = 20.dp,
            )
        },
    )
}

@Composable
private fun SystemThemeButton() {
    // The mode buttons are disabled while bridgeNight is on. Each click changes only mode, so the
    // selected mode is kept while bridge night is active.
    RibbonButton(text = ThemeMode.SYSTEM.label, enabled = !Look.current.bridgeNight, active = Look.current.mode == ThemeMode.SYSTEM, onClick = { Look.set(Look.current.copy(mode = ThemeMode.SYSTEM)) }, iconContent = { GlyphIcon(glyph = Glyph.SUN, size = 20.dp) })
}

@Composable
private fun LightThemeButton() {
    RibbonButton(text = "Light", enabled = !Look.current.bridgeNight, active = Look.current.mode == ThemeMode.LIGHT, onClick = { Look.set(Look.current.copy(mode = ThemeMode.LIGHT)) }, iconContent = { GlyphIcon(glyph = Glyph.SUN, size = 20.dp) })
}

@Composable
private fun DarkThemeButton() {
    RibbonButton(text = "Dark", enabled = !Look.current.bridgeNight, active = Look.current.mode == ThemeMode.DARK, onClick = { Look.set(Look.current.copy(mode = ThemeMode.DARK)) }, iconContent = { GlyphIcon(glyph = Glyph.MOON, size = 20.dp) })
}

@Composable
private fun KeyIcon() {
    GlyphIcon(
        glyph = Glyph.KEY, size = 20.dp,
    )
}
