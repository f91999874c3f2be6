/*
 * Turns the current Appearance into a Material 3 theme, plus the app chrome colors and list row
 * padding, for everything composed inside EagleTheme. EagleTheme reads Look.current and the system
 * dark setting. It builds colors through schemeFor, which uses the fixed Bridge Night scheme or
 * maps the core Themes scheme chosen via isDark and coreScheme, and then passes them through
 * fading so role changes animate. Chrome from chromeFor and row padding go out through static
 * composition locals, outside MaterialTheme. Typography comes from typographyFor scaled by the
 * text scale, and shapes come from shapesFor. pressFeedback reads the same Look for its
 * reduced-motion check.
 */
package com.dalrerio.mail.desktop

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.unit.sp

import com.dalrerio.mail.core.look.Corners
import com.dalrerio.mail.core.look.Scheme
import com.dalrerio.mail.core.look.Themes
import com.dalrerio.mail.core.look.TypeStyle

/**
 * Maps the core look onto Material 3 colors, type and shapes, and provides
 * the app chrome colors alongside.
 */

/** The app chrome colors for the current appearance. */
val LocalChrome = staticCompositionLocalOf {
    // Fallback used only where no provider sits above the reader, such as outside EagleTheme;
    // every other Chrome field keeps its default here.
    Chrome(
        barFrom = Color(0xFF0B3C5D),
        onBar = Color.White,
        menu = Color(0xFFEEF1F5),
    )
}

/** The list row padding a density asked for. */
val LocalRowPadding = staticCompositionLocalOf { Density.COMFORTABLE.row }

/** Bridge Night: true black with dim reds throughout. */
private val BridgeNight = darkColorScheme(
    primary = Color(0xFFC03434),
    onPrimary = Color.Black,
    primaryContainer = Color(0xFF3A0808),
    onPrimaryContainer = Color(0xFFD04040),
    inversePrimary = Color(0xFF3A0808),
    secondary = Color(0xFFA02A2A),
    onSecondary = Color.Black,
    secondaryContainer = Color(0xFF240505),
    onSecondaryContainer = Color(0xFFC03838),
    tertiary = Color(0xFFA02A2A),
    tertiaryContainer = Color(0xFF240505),
    onTertiaryContainer = Color(0xFFC03838),
    background = Color.Black,
    onBackground = Color(0xFFC83A3A),
    surface = Color(0xFF070000),
    onSurface = Color(0xFFC83A3A),
    surfaceVariant = Color(0xFF160303),
    onSurfaceVariant = Color(0xFFA83030),
    inverseSurface = Color(0xFFC83A3A),
    inverseOnSurface = Color.Black,
    error = Color(0xFFE04848),
    onError = Color.Black,
    errorContainer = Color(0xFF3A0606),
    onErrorContainer = Color(0xFFE04848),
    outline = Color(0xFF6A1818),
    outlineVariant = Color(0xFF3A0A0A),
    scrim = Color.Black,
    surfaceContainer = Color(0xFF0C0101),
    surfaceContainerHigh = Color(0xFF140202),
    surfaceContainerHighest = Color(0xFF1C0404),
    surfaceContainerLow = Color(0xFF080000),
    surfaceContainerLowest = Color.Black,
)

/** Bridge Night is always dark; otherwise the mode decides. */
fun isDark(a: Appearance, systemDark: Boolean): Boolean =
    a.bridgeNight || when (a.mode) {
        // Reached only when bridgeNight is false; for example, mode LIGHT with bridgeNight true
        // short-circuits to true before this when is evaluated.
        ThemeMode.SYSTEM -> systemDark
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }

/** The core scheme for the appearance. */
fun coreScheme(a: Appearance, systemDark: Boolean): Scheme = Themes.scheme(
    a.theme,
    isDark(a, systemDark),
    a.surface,
    a.highContrast,
    a.gradientBar,
)

/** Chrome colors: fixed ones for Bridge Night, else taken from the core scheme. */
fun chromeFor(a: Appearance, systemDark: Boolean): Chrome {
    // Bridge Night returns before Themes.scheme is consulted, so theme, surface, contrast and
    // gradient settings have no effect, and barTo is not passed.
    if (a.bridgeNight) return Chrome(
        barFrom = Color.Black,
        onBar = Color(0xFFC83A3A),
        menu = Color(0xFF050000),
        onMenu = Color(0xFFC83A3A),
        onMenuMuted = Color(0xFFA83030),
        menuSelected = Color(0xFF3A0808),
        onMenuSelected = Color(0xFFD04040),
        success = Color(0xFFC83A3A),
        warning = Color(0xFFD04040),
    )
    // Each core value is wrapped in a Compose Color, and barTo is taken from the scheme as well.
    val s = coreScheme(a, systemDark)
    return Chrome(
        barFrom = Color(s.barFrom),
        onBar = Color(s.onBar),
        menu = Color(s.menu),
        barTo = Color(s.barTo),
        onMenu = Color(s.onMenu),
        onMenuMuted = Color(s.onMenuMuted),
        menuSelected = Color(s.menuSelected),
        onMenuSelected = Color(s.onMenuSelected),
        success = Color(s.success),
        warning = Color(s.warning),
    )
}

/**
 * Reads the Long as a packed ARGB value, as Compose's Color(Long) constructor does.
 */
private fun Long.toColor() = androidx.compose.ui.graphics.Color(this)

/**
 * Bridge Night returns its fixed scheme; otherwise each role of the core scheme is mapped onto a
 * Material ColorScheme, and surfaceTint reuses primary.
 */
fun schemeFor(a: Appearance, systemDark: Boolean): ColorScheme {
    if (a.bridgeNight) return BridgeNight
    val s = coreScheme(a, systemDark)
    // The base follows s.dark from the core scheme, so roles not set in the copy below, such as
    // scrim, keep Material's default for that brightness.
    val m3 = if (s.dark) darkColorScheme() else lightColorScheme()
    return m3.copy(
        primary = s.primary.toColor(),
        onPrimary = s.onPrimary.toColor(),
        primaryContainer = s.primaryContainer.toColor(),
        onPrimaryContainer = s.onPrimaryContainer.toColor(),
        inversePrimary = s.inversePrimary.toColor(),
        secondary = s.secondary.toColor(),
        onSecondary = s.onSecondary.toColor(),
        secondaryContainer = s.secondaryContainer.toColor(),
        onSecondaryContainer = s.onSecondaryContainer.toColor(),
        tertiary = s.tertiary.toColor(),
        onTertiary = s.onTertiary.toColor(),
        tertiaryContainer = s.tertiaryContainer.toColor(),
        onTertiaryContainer = s.onTertiaryContainer.toColor(),
        background = s.background.toColor(),
        onBackground = s.onBackground.toColor(),
        surface = s.surface.toColor(),
        onSurface = s.onSurface.toColor(),
        surfaceVariant = s.surfaceVariant.toColor(),
        onSurfaceVariant = s.onSurfaceVariant.toColor(),
        surfaceTint = s.primary.toColor(),
        inverseSurface = s.inverseSurface.toColor(),
        inverseOnSurface = s.inverseOnSurface.toColor(),
        error = s.error.toColor(),
        onError = s.onError.toColor(),
        errorContainer = s.errorContainer.toColor(),
        onErrorContainer = s.onErrorContainer.toColor(),
        outline = s.outline.toColor(),
        outlineVariant = s.outlineVariant.toColor(),
        // Bright and dim take the two ends of the container range.
        surfaceBright = (if (s.dark) s.surfaceContainerHighest else s.surfaceContainerLowest).toColor(),
        surfaceDim = (if (s.dark) s.surfaceContainerLowest else s.surfaceContainerHighest).toColor(),
        surfaceContainer = s.surfaceContainer.toColor(),
        surfaceContainerHigh = s.surfaceContainerHigh.toColor(),
        surfaceContainerHighest = s.surfaceContainerHighest.toColor(),
        surfaceContainerLow = s.surfaceContainerLow.toColor(),
        surfaceContainerLowest = s.surfaceContainerLowest.toColor(),
    )
}

/** Material typography for a type style. */
fun typographyFor(style: TypeStyle): Typography {
    // Only the sizes of these defaults survive into titleLarge, titleMedium, titleSmall and
    // bodyMedium after the overrides below.
    val base = Typography()
    // The modern style puts the heading face on display, headline and the
    // large title, and the text face on everything else. Without a heading
    // face both are the text family.
    val text = if (style == TypeStyle.MODERN) Fonts.text else null
    // When Fonts.heading is null, head falls back to text. Outside MODERN both are null, so
    // headingStyle only sets the weight and withFamily keeps the base family.
    val head = if (style == TypeStyle.MODERN) Fonts.heading ?: text else null
    // For a non-MODERN style, titleLarge still becomes 20sp SemiBold, and labelSmall is built from
    // a fresh TextStyle rather than base.labelSmall, so it carries only size, weight and spacing.
    return Typography(
        displayLarge = base.displayLarge.headingStyle(head, FontWeight.Bold),
        displayMedium = base.displayMedium.headingStyle(head, FontWeight.Bold),
        displaySmall = base.displaySmall.headingStyle(head),
        headlineLarge = base.headlineLarge.headingStyle(head),
        headlineMedium = base.headlineMedium.headingStyle(head),
        headlineSmall = base.headlineSmall.headingStyle(head),
        titleLarge = base.titleLarge.copy(fontSize = 20.sp).headingStyle(head),
        titleMedium = base.titleMedium.copy(fontSize = 15.sp)
            .withFamily(text, weight = FontWeight.Medium),
        titleSmall = base.titleSmall.copy(fontSize = 13.sp, letterSpacing = 0.6.sp)
            .withFamily(text, weight = FontWeight.SemiBold),
        bodyLarge = base.bodyLarge.withFamily(text),
        bodyMedium = base.bodyMedium.copy(fontSize = 14.sp).withFamily(text),
        bodySmall = base.bodySmall.withFamily(text),
        labelLarge = base.labelLarge.withFamily(text, weight = FontWeight.SemiBold),
        labelMedium = base.labelMedium.withFamily(text, weight = FontWeight.Medium),
        labelSmall = TextStyle(
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.3.sp,
        ).withFamily(text),
    )
}

/** Material shapes from the core corner radii, in dp. */
fun shapesFor(c: Corners): Shapes = Shapes(
    extraSmall = RoundedCornerShape(c.xs.dp),
    small = RoundedCornerShape(c.s.dp),
    medium = RoundedCornerShape(c.m.dp),
    large = RoundedCornerShape(c.l.dp),
    extraLarge = RoundedCornerShape(c.xl.dp),
)

/**
 * Press scale for tappable surfaces: shrinks slightly while pressed, unless
 * motion is reduced.
 */
fun Modifier.pressFeedback(source: MutableInteractionSource): Modifier = composed {
    // Delegated state, so every press or release recomposes this modifier and retargets the
    // animation.
    val pressed by source.collectIsPressedAsState()
    // Targets 0.97 only while pressed with motion allowed. A card 200dp wide then draws about
    // 194dp wide, and the animation returns to 1 on release.
    val k by animateFloatAsState(
        if (pressed && !Look.current.reduceMotion) 0.97f else 1f,
        Motion.small(),
        label = "press",
    )
    // The scale applies at draw time, so layout size and neighbours do not move during the press.
    scale(k)
}

/** Scales every style's font size, and its line height when set, by [k]. */
private fun Typography.scaled(k: Float): Typography {
    // Returns the same instance at a scale of 1, so no copies are made for the common case.
    if (k == 1f) return this
    // At k = 1.2, a 14sp font becomes 16.8sp; an unspecified line height is left as it is so it
    // stays unspecified.
    fun TextStyle.s(): TextStyle = copy(
        fontSize = fontSize * k,
        lineHeight = if (lineHeight.isUnspecified) lineHeight else lineHeight * k,
    )
    // Rebuilds all fifteen styles, so any style added to typographyFor is also scaled.
    return Typography(
        displayLarge = displayLarge.s(), displayMedium = displayMedium.s(),
        displaySmall = displaySmall.s(), headlineLarge = headlineLarge.s(),
        headlineMedium = headlineMedium.s(), headlineSmall = headlineSmall.s(),
        titleLarge = titleLarge.s(), titleMedium = titleMedium.s(),
        titleSmall = titleSmall.s(), bodyLarge = bodyLarge.s(),
        bodyMedium = bodyMedium.s(), bodySmall = bodySmall.s(),
        labelLarge = labelLarge.s(), labelMedium = labelMedium.s(),
        labelSmall = labelSmall.s(),
    )
}

@Composable
fun EagleTheme(content: @Composable () -> Unit) {
    // The appearance is read once here and feeds colors, chrome, row padding, type and shapes
    // alike.
    val a = Look.current
    val systemDark = isSystemInDarkTheme()
    // Snapping instead of fading when reduceMotion is set or Robot.quiet is true makes a theme
    // switch land in one frame.
    val scheme = schemeFor(a, systemDark).fading(a.reduceMotion || Robot.quiet)
    // Both locals are static, so a new value recomposes the whole content. Chrome is provided as
    // computed and does not pass through fading, so it changes at once while the scheme animates.
    CompositionLocalProvider(
        LocalRowPadding provides a.density.row,
        LocalChrome provides chromeFor(a, systemDark),
    ) {
        // textScale is applied after typographyFor, so its overrides are multiplied too; for
        // example, titleSmall at 13sp with a scale of 1.1 becomes 14.3sp.
        MaterialTheme(
            colorScheme = scheme,
            typography = typographyFor(a.type).scaled(a.textScale),
            shapes = shapesFor(a.shape),
        ) {
            // MaterialTheme does not paint a background; this does.
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = scheme.background,
                contentColor = scheme.onBackground,
                content = content,
            )
        }
    }
}

/**
 * Animates the scheme's roles to their new colors, or snaps to them when
 * [instant].
 */
@Composable
fun ColorScheme.fading(instant: Boolean): ColorScheme {
    // 320 milliseconds per change; snap jumps straight to the target color.
    val spec: AnimationSpec<Color> =
        if (instant) snap() else tween(320)
    // Each call holds its own animation state by its position in composition, so these calls must
    // run unconditionally and in the same order on every composition.
    @Composable
    fun f(c: Color) = animateColorAsState(c, spec, label = "theme").value
    // Roles left out, such as the error roles, inverse roles, surfaceTint, scrim, surfaceBright
    // and surfaceDim, come through the copy unchanged and switch without animating.
    return copy(
        primary = f(primary), onPrimary = f(onPrimary),
        primaryContainer = f(primaryContainer), onPrimaryContainer = f(onPrimaryContainer),
        secondary = f(secondary), onSecondary = f(onSecondary),
        secondaryContainer = f(secondaryContainer), onSecondaryContainer = f(onSecondaryContainer),
        tertiary = f(tertiary), onTertiary = f(onTertiary),
        tertiaryContainer = f(tertiaryContainer), onTertiaryContainer = f(onTertiaryContainer),
        background = f(background), onBackground = f(onBackground),
        surface = f(surface), onSurface = f(onSurface),
        surfaceVariant = f(surfaceVariant), onSurfaceVariant = f(onSurfaceVariant),
        outline = f(outline), outlineVariant = f(outlineVariant),
        surfaceContainerLowest = f(surfaceContainerLowest),
        surfaceContainerLow = f(surfaceContainerLow),
        surfaceContainer = f(surfaceContainer),
        surfaceContainerHigh = f(surfaceContainerHigh),
        surfaceContainerHighest = f(surfaceContainerHighest),
    )
}

/**
 * With a heading face, the style gets the weight, that family and -0.3sp letter spacing; without
 * one, only the weight changes. The default is SemiBold, and only the two largest display styles
 * ask for Bold.
 */
private fun TextStyle.headingStyle(head: FontFamily?, weight: FontWeight = FontWeight.SemiBold) =
    if (head != null) copy(fontWeight = weight, fontFamily = head, letterSpacing = (-0.3).sp)
    else copy(fontWeight = weight)

/**
 * A null family or weight keeps the style's existing value rather than clearing it.
 */
private fun TextStyle.withFamily(family: FontFamily?, weight: FontWeight? = null) =
    copy(fontFamily = family ?: fontFamily, fontWeight = weight ?: fontWeight)
