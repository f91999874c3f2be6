package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.look.ColourTheme
import com.dalrerio.mail.core.look.Corners
import com.dalrerio.mail.core.look.Surfaces
import com.dalrerio.mail.core.look.TypeStyle
import kotlinx.serialization.Serializable

/**
 * The whole "Look" personalization: colour theme, typography, shape language, surface
 * treatment, plus the gradient/bridge/contrast toggles. Looks are stored by name; a name
 * that no longer matches an entry falls back to the default.
 */
@Serializable
data class Appearance(
    val mode: ThemeMode = ThemeMode.SYSTEM,
    val accent: String = "SIGNATURE",
    val typeStyle: String = "MODERN",
    val corners: String = "SOFT",
    val surfaces: String = "CLEAN",
    val gradientBar: Boolean = true,
    /** Bridge Night on/off. */
    val bridgeNight: Boolean = false,
    val highContrast: Boolean = false,
    /** How much the layout breathes — see [Density]. */
    val density: Density = Density.COMFORTABLE,
    /** Accessibility display scale. */
    val textScale: Float = 1f,
    /** Accessibility motion preference. */
    val reduceMotion: Boolean = false,
) {
    /**
     * Resolved from the stored string on every read, so only names are serialized.
     */
    val theme: ColourTheme get() = ColourTheme.of(accent)
    /**
     * Matches the stored name exactly, case included. An unknown or renamed name yields MODERN
     * instead of throwing as valueOf would, so older saved looks still load.
     */
    val type: TypeStyle get() = TypeStyle.entries.firstOrNull { it.name == typeStyle } ?: TypeStyle.MODERN
    /**
     * Same rule as type: an unmatched name gives SOFT here and CLEAN below.
     */
    val shape: Corners get() = Corners.entries.firstOrNull { it.name == corners } ?: Corners.SOFT
    val surface: Surfaces get() = Surfaces.entries.firstOrNull { it.name == surfaces } ?: Surfaces.CLEAN
}
