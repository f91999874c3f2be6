package com.dalrerio.mail.core.look

/**
 * One generated colour scheme, as [Themes.scheme] builds it. Every colour is
 * a packed ARGB value.
 */
data class Scheme(
    val dark: Boolean,
    val primary: Long,
    val onPrimary: Long,
    val primaryContainer: Long,
    val onPrimaryContainer: Long,
    val secondary: Long,
    val onSecondary: Long,
    val secondaryContainer: Long,
    val onSecondaryContainer: Long,
    val tertiary: Long,
    val onTertiary: Long,
    val tertiaryContainer: Long,
    val onTertiaryContainer: Long,
    val background: Long,
    val onBackground: Long,
    val surface: Long,
    val onSurface: Long,
    val surfaceVariant: Long,
    val onSurfaceVariant: Long,
    val surfaceContainerLowest: Long,
    val surfaceContainerLow: Long,
    val surfaceContainer: Long,
    val surfaceContainerHigh: Long,
    val surfaceContainerHighest: Long,
    val outline: Long,
    val outlineVariant: Long,
    val error: Long,
    val onError: Long,
    val errorContainer: Long,
    val onErrorContainer: Long,
    /** The bar in the opposite tone, with its own solved accent. */
    val navBar: Long,
    val onNavBar: Long,
    val navBarAccent: Long,
    /** The rail gradient and its ink. */
    val gradientFrom: Long,
    val gradientTo: Long,
    val onGradient: Long,
    /** The menu wash and its inks. */
    val chromeTint: Long,
    val onChrome: Long,
    val onChromeVariant: Long,
    val activeNav: Long,
    val onActiveNav: Long,
    /** Rule colours: keep reads as success, spam as warning. */
    val ruleKeep: Long,
    val ruleSpam: Long,
) {
    val barFrom get() = gradientFrom
    val barTo get() = gradientTo
    val onBar get() = onGradient
    val menu get() = chromeTint
    val onMenu get() = onChrome
    val onMenuMuted get() = onChromeVariant
    val menuSelected get() = activeNav
    val onMenuSelected get() = onActiveNav
    val success get() = ruleKeep
    val warning get() = ruleSpam
    val inverseSurface get() = navBar
    val inverseOnSurface get() = onNavBar
    val inversePrimary get() = navBarAccent
}
