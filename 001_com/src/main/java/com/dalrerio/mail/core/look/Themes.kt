package com.dalrerio.mail.core.look

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * The palette generator. Turns a theme's seed colours into one coherent
 * scheme, in either tone, on either surface style.
 *
 *  - Tints are HUE-matched. Neutral tones share the primary colour's hue
 *    at low chroma.
 *  - Contrast pairs are SOLVED on lightness, stepping until the WCAG
 *    target holds, never by opacity. Contrast itself is the WCAG 2.x
 *    ratio of relative luminance straight from sRGB.
 */
object Themes {

    /** WCAG AA normal-text floor. Used for body text on its tones. */
    const val TEXT = 4.5

    /** WCAG for non-text UI: secondary labels, borders, icons on tint. */
    const val UI = 3.0

    /** Twelve colours to tell accounts apart. */
    val accountPalette: List<Long> = listOf(
        0xFF3B7BF6,
        0xFFE5484D,
        0xFF12A594,
        0xFFF59E0B,
        0xFF8E4EC6,
        0xFF0090FF,
        0xFFD6409F,
        0xFF46A758,
        0xFFFF7A45,
        0xFF6E56CF,
        0xFF0EA5E9,
        0xFF84CC16,
    )

    fun scheme(
        theme: ColourTheme,
        dark: Boolean,
        surfaces: Surfaces = Surfaces.CLEAN,
        highContrast: Boolean = false,
        gradient: Boolean = true,
    ): Scheme {
        // tone() reads only the h of this, so neutrals follow the primary's hue whatever its
        // lightness or chroma.
        val hue = Lch.of(theme.primary)
        // Chroma of the neutral tones: a touch of the primary hue, more
        // when surfaces are tinted.
        val tint = if (surfaces == Surfaces.TINTED) 0.014 else 0.004

        return if (!dark) {
            val bg = if (surfaces == Surfaces.TINTED) tone(tint, hue, 0.988) else 0xFFFFFFFF
            // In high contrast body text is pure black. Otherwise it is a dark neutral at L 0.22
            // with twice the surface tint.
            val base = if (highContrast) 0xFF000000 else tone(tint, hue, 0.22, tint * 2.0)

            val primary = strong(theme.primary, bg, dark = false)
            val secondary = strong(theme.secondary, bg, dark = false)
            val tertiary = strong(theme.tertiary, bg, dark = false)

            // The rail gradient carries white text, so each stop is
            // darkened until white reads on it.
            val railGradientFrom = darkEnoughForWhite(theme.gradientFrom)
            // With gradient off both stops are the same colour, giving a flat rail.
            val railGradientTo = if (gradient) darkEnoughForWhite(theme.gradientTo) else railGradientFrom
            val wash = tone(tint, hue, 0.962, tint * 1.6)

            // The nav bar takes the opposite tone here (a dark bar at L 0.26), so its accent is
            // solved as a dark-scheme strong colour.
            Scheme(
                dark = false,
                primary = primary,
                onPrimary = 0xFFFFFFFF,
                primaryContainer = container(theme.primary, dark = false),
                onPrimaryContainer = onContainer(theme.primary, container(theme.primary, false), dark = false),
                secondary = secondary,
                onSecondary = 0xFFFFFFFF,
                secondaryContainer = container(theme.secondary, dark = false),
                onSecondaryContainer = onContainer(theme.secondary, container(theme.secondary, false), dark = false),
                tertiary = tertiary,
                onTertiary = 0xFFFFFFFF,
                tertiaryContainer = container(theme.tertiary, dark = false),
                onTertiaryContainer = onContainer(theme.tertiary, container(theme.tertiary, false), dark = false),

                background = tone(tint, hue, 0.972),
                onBackground = base,

                surface = bg,
                onSurface = base,
                surfaceVariant = tone(tint, hue, 0.94),
                onSurfaceVariant = readable(
                    if (highContrast) tone(tint, hue, 0.25) else tone(tint, hue, 0.46),
                    tone(tint, hue, 0.94), TEXT, dark = false,
                ),

                surfaceContainerLowest = 0xFFFFFFFF,
                surfaceContainerLow = tone(tint, hue, 0.982),
                surfaceContainer = tone(tint, hue, 0.962),
                surfaceContainerHigh = tone(tint, hue, 0.946),
                surfaceContainerHighest = tone(tint, hue, 0.93),

                outline = if (highContrast) tone(tint, hue, 0.30)
                else readable(tone(tint, hue, 0.66), bg, UI, dark = false),
                outlineVariant = if (highContrast) tone(tint, hue, 0.50) else tone(tint, hue, 0.89),

                error = 0xFFB3261E,
                onError = 0xFFFFFFFF,
                errorContainer = 0xFFF9DEDC,
                onErrorContainer = 0xFF410E0B,

                navBar = tone(tint, hue, 0.26),
                onNavBar = tone(tint, hue, 0.95),
                navBarAccent = strong(theme.primary, tone(tint, hue, 0.26), dark = true),

                gradientFrom = railGradientFrom,
                gradientTo = railGradientTo,
                onGradient = 0xFFFFFFFF,

                chromeTint = wash,
                onChrome = base,
                onChromeVariant = readable(tone(tint, hue, 0.46), wash, TEXT, dark = false),

                activeNav = container(theme.primary, dark = false),
                onActiveNav = onContainer(theme.primary, container(theme.primary, false), dark = false),

                ruleKeep = readable(0xFF2E7D32, bg, TEXT, dark = false),
                ruleSpam = readable(0xFFB26A00, bg, TEXT, dark = false),
            )
        } else {
            // High contrast puts background and surface on pure black and ink on pure white.
            val bg = if (highContrast) 0xFF000000 else tone(tint, hue, 0.165, tint * 1.4)
            val surface = if (highContrast) 0xFF000000 else tone(tint, hue, 0.195, tint * 1.4)
            val ink = if (highContrast) 0xFFFFFFFF else tone(tint, hue, 0.94, tint)

            // Solved against surface, which outside high contrast is lighter than bg (L 0.195
            // against 0.165).
            val primary = strong(theme.primary, surface, dark = true)
            val secondary = strong(theme.secondary, surface, dark = true)
            val tertiary = strong(theme.tertiary, surface, dark = true)

            // Cap the seed's lightness and soften its chroma, keeping the
            // hue, then darken until white text reads on it.
            val seedFilled = Lch.of(theme.gradientFrom)
            val seedToFilled = Lch.of(theme.gradientTo)
            // The from stop is capped at L 0.30 and the to stop at 0.36, with chroma cut to 80%,
            // before each is darkened for white text.
            val railGradientFrom = darkEnoughForWhite(
                Lch(
                    minOf(seedFilled.l, 0.300),
                    seedFilled.c * 0.8,
                    seedFilled.h,
                ).argb(),
            )
            val liftedTo = Lch(
                minOf(seedToFilled.l, 0.360),
                seedToFilled.c * 0.8,
                seedToFilled.h,
            ).argb()
            val railGradientTo = if (gradient) darkEnoughForWhite(liftedTo) else railGradientFrom
            val glass = if (highContrast) 0xFF000000 else tone(tint, hue, 0.18, tint * 1.6)
            val railInk = 0xFFFFFFFF

            // The same container feeds primaryContainer and activeNav, so the active nav item
            // matches primary chips.
            val chip = container(theme.primary, dark = true)
            val variant = if (highContrast) 0xFF1A1A1A else tone(tint, hue, 0.27, tint * 1.4)

            // The nav bar flips here too (a light bar at L 0.92), so its accent is solved with
            // dark = false against that bar.
            Scheme(
                dark = true,
                primary = primary,
                onPrimary = onStrongDark(primary),
                primaryContainer = chip,
                onPrimaryContainer = onContainer(theme.primary, chip, dark = true),
                secondary = secondary,
                onSecondary = onStrongDark(secondary),
                secondaryContainer = container(theme.secondary, dark = true),
                onSecondaryContainer = onContainer(theme.secondary, container(theme.secondary, true), dark = true),
                tertiary = tertiary,
                onTertiary = onStrongDark(tertiary),
                tertiaryContainer = container(theme.tertiary, dark = true),
                onTertiaryContainer = onContainer(theme.tertiary, container(theme.tertiary, true), dark = true),

                background = bg,
                onBackground = ink,

                surface = surface,
                onSurface = ink,
                // Text on the variant has to hold body contrast against
                // the variant itself.
                surfaceVariant = variant,
                onSurfaceVariant = readable(
                    if (highContrast) tone(tint, hue, 0.94) else tone(tint, hue, 0.80),
                    variant, TEXT, dark = true,
                ),

                // In high contrast the lowest container is true black.
                surfaceContainerLowest = if (highContrast) 0xFF000000 else tone(tint, hue, 0.14, tint * 1.4),
                surfaceContainerLow = tone(tint, hue, 0.18, tint * 1.4),
                surfaceContainer = tone(tint, hue, 0.21, tint * 1.4),
                surfaceContainerHigh = tone(tint, hue, 0.245, tint * 1.4),
                surfaceContainerHighest = tone(tint, hue, 0.28, tint * 1.4),

                outline = if (highContrast) tone(tint, hue, 0.88)
                else readable(tone(tint, hue, 0.55), surface, UI, dark = true),
                outlineVariant = if (highContrast) tone(tint, hue, 0.65) else tone(tint, hue, 0.34, tint * 1.4),

                error = 0xFFFF8A80,
                onError = 0xFF3A0B07,
                errorContainer = 0xFF5C1A14,
                onErrorContainer = 0xFFFFDAD5,

                navBar = tone(tint, hue, 0.92),
                onNavBar = tone(tint, hue, 0.24),
                navBarAccent = strong(theme.primary, tone(tint, hue, 0.92), dark = false),

                gradientFrom = railGradientFrom,
                gradientTo = railGradientTo,
                onGradient = railInk,

                chromeTint = glass,
                onChrome = ink,
                onChromeVariant = readable(tone(tint, hue, 0.74), glass, TEXT, dark = true),

                activeNav = chip,
                onActiveNav = onContainer(theme.primary, chip, dark = true),

                ruleKeep = readable(0xFF7CD992, surface, TEXT, dark = true),
                ruleSpam = readable(0xFFFFC66B, surface, TEXT, dark = true),
            )
        }
    }

    /**
     * Darkens [seed] along L, keeping its hue and chroma, until white
     * text on it meets [TEXT] contrast.
     */
    private fun darkEnoughForWhite(seed: Long): Long {
        val source = Lch.of(seed)
        var l = source.l
        // Starts from the seed itself, so a seed that already passes comes back unchanged rather
        // than rebuilt through Lch.
        var argb = seed
        // Steps L down by 0.01 and stops once white reaches 4.5:1 or L is no longer above 0.05. At
        // that floor the result is the last step tried, not a guaranteed pass.
        while (contrast(argb, 0xFFFFFFFF) < TEXT && l > 0.05) {
            l -= 0.01
            argb = Lch(l, source.c, source.h).argb()
        }
        return argb
    }

    /**
     * Dark text for dark-scheme strong colours uses a fixed L 0.20 and chroma capped at 0.05,
     * keeping the strong colour's hue.
     */
    private fun onStrongDark(strong: Long): Long {
        val hue = Lch.of(strong)
        return Lch(0.20, minOf(hue.c, 0.05), hue.h).argb()
    }

    /**
     * Strong colour for [seed] on [surface], solved in L. In light it
     * darkens until it reads against white and the surface; in dark it
     * lightens until it reads on the surface and under its own text.
     */
    private fun strong(seed: Long, surface: Long, dark: Boolean): Long {
        val source = Lch.of(seed)
        if (!dark) {
            // Starts no lighter than L 0.62. Light-scheme onPrimary is white, so the colour must
            // reach 4.5:1 against white as well as the surface. On a white surface the two checks
            // coincide.
            var l = minOf(source.l, 0.62)
            var argb = Lch(l, source.c, source.h).argb()
            while ((contrast(argb, 0xFFFFFFFF) < TEXT || contrast(argb, surface) < TEXT) && l > 0.05) {
                l -= 0.01
                argb = Lch(l, source.c, source.h).argb()
            }
            return argb
        }
        // Starts no darker than L 0.72. A lighter seed keeps its own lightness.
        var l = maxOf(source.l, 0.72)
        var argb = Lch(l, source.c, source.h).argb()
        // onStrongDark depends on the candidate's own hue and chroma, so it is recomputed on every
        // step. Both the surface and that dark text must reach 4.5:1. Lightening stops at L 0.97
        // even if either check still fails.
        while ((contrast(argb, surface) < TEXT || contrast(argb, onStrongDark(argb)) < TEXT) && l < 0.97) {
            l += 0.01
            argb = Lch(l, source.c, source.h).argb()
        }
        return argb
    }

    /** Tint of the seed used as a pill/chip container. */
    private fun container(seed: Long, dark: Boolean): Long {
        val source = Lch.of(seed)
        // Dark uses L 0.34 with 55% of the seed's chroma, capped at 0.09. Light uses L 0.925 with
        // 35%, capped at 0.06. A seed of chroma 0.2 gives 0.09 in dark and 0.06 in light.
        return if (dark) Lch(0.34, minOf(source.c * 0.55, 0.09), source.h).argb()
        else Lch(0.925, minOf(source.c * 0.35, 0.06), source.h).argb()
    }

    /**
     * Starts from a light (L 0.93) or dark (L 0.30) tint of the seed, then readable() moves it
     * until it reaches 4.5:1 on the container.
     */
    private fun onContainer(seed: Long, container: Long, dark: Boolean): Long {
        val source = Lch.of(seed)
        val preferred = if (dark) {
            Lch(0.93, minOf(source.c * 0.4, 0.06), source.h).argb()
        } else {
            Lch(0.30, minOf(source.c, 0.12), source.h).argb()
        }
        return readable(preferred, container, TEXT, dark)
    }

    /**
     * Move [fg] along L until it clears [target] contrast against [bg],
     * keeping its own hue and chroma: lighter in dark, darker in light.
     */
    fun readable(fg: Long, bg: Long, target: Double, dark: Boolean): Long {
        val source = Lch.of(fg)
        var l = source.l
        var argb = fg
        // l is stepped one past the 0..1 range and clamped for that last try, so the extreme L is
        // tested once before the loop exits. If even that misses the target, the last attempt is
        // returned.
        while (contrast(argb, bg) < target && l in 0.0..1.0) {
            l += if (dark) 0.01 else -0.01
            argb = Lch(l.coerceIn(0.0, 1.0), source.c, source.h).argb()
        }
        return argb
    }

    /** WCAG 2.x contrast ratio, 1.0 to 21.0. */
    fun contrast(a: Long, b: Long): Double {
        val luminanceA = luminance(a)
        val luminanceB = luminance(b)
        // The result is the same whichever argument comes first. White on black gives (1.0 + 0.05)
        // / (0.0 + 0.05) = 21, and a colour on itself gives 1.0.
        return (max(luminanceA, luminanceB) + 0.05) / (min(luminanceA, luminanceB) + 0.05)
    }

    fun luminance(argb: Long): Double {
        val (r, g, b) = linear(argb)
        // The weights sum to 1.0, so white gives 1.0 and black 0.0.
        return 0.2126 * r + 0.7152 * g + 0.0722 * b
    }

    /**
     * Reads only the low 24 bits. Alpha is ignored, so a translucent colour is measured as if
     * opaque.
     */
    internal fun linear(argb: Long): Triple<Double, Double, Double> = Triple(
        linearChannel(((argb shr 16) and 0xFF)),
        linearChannel(((argb shr 8) and 0xFF)),
        linearChannel((argb and 0xFF)),
    )

    private fun linearChannel(channel: Long): Double {
        val value = channel / 255.0
        // sRGB decoding uses a linear segment up to 0.04045 and a power curve above it. Channel
        // 128 gives 0.502, then ((0.502 + 0.055) / 1.055)^2.4 ≈ 0.216.
        return if (value <= 0.04045) value / 12.92 else ((value + 0.055) / 1.055).pow(2.4)
    }

    /**
     * Only the hue angle of [hue] is used. Chroma defaults to [tint], and each role passes its own
     * lightness.
     */
    private fun tone(tint: Double, hue: Lch, l: Double, c: Double = tint): Long =
        Lch(l, c, hue.h).argb()
}
