package com.dalrerio.mail.core.look

/**
 * The seventeen colour themes in three families.
 *
 * A theme supplies the accent, its secondary and tertiary tones, and a
 * gradient pair.
 */
enum class ColourTheme(
    val label: String,
    val family: ThemeFamily,
    /** The accent in full — primary actions, links. */
    val primary: Long,
    /** Secondary brand tone. */
    val secondary: Long,
    /** Tertiary accent, used sparingly. */
    val tertiary: Long,
    /** Gradient pair. */
    val gradientFrom: Long,
    val gradientTo: Long,
) {
    // ── Professional — the office and the bridge ─────────────────────────
    EAGLE_BLUE(
        "Eagle Blue", ThemeFamily.PROFESSIONAL,
        0xFF1A5FA8, 0xFFB8860B, 0xFF00897B,
        0xFF0B3C5D, 0xFF1A5FA8,
    ),
    /**
     * This is the fallback that of() returns. Colours here are 0xAARRGGBB with opaque alpha, and
     * the literals exceed Int range, which is why they are Long.
     */
    SIGNATURE(
        "Eagle Signature", ThemeFamily.PROFESSIONAL,
        0xFF4F46E5, 0xFF7C3AED, 0xFF0EA5A0,
        0xFF0B1433, 0xFF3B2A8F,
    ),
    OCEAN_TEAL(
        "Ocean Teal", ThemeFamily.PROFESSIONAL,
        0xFF00796B, 0xFF3F6A8A, 0xFFE07A5F,
        0xFF004D45, 0xFF0097A7,
    ),
    HARBOUR_GREEN(
        "Harbour Green", ThemeFamily.PROFESSIONAL,
        0xFF2E7D32, 0xFF5D6D4E, 0xFF1565C0,
        0xFF1B5E20, 0xFF2E8B57,
    ),
    /**
     * The gradient ends on the primary colour, as in EAGLE_BLUE, SANDSTONE, SAGE and DUSTY_ROSE.
     */
    GRAPHITE(
        "Graphite", ThemeFamily.PROFESSIONAL,
        0xFF455A64, 0xFF78909C, 0xFF1A5FA8,
        0xFF263238, 0xFF455A64,
    ),
    NAVY_BRASS(
        "Navy and Brass", ThemeFamily.PROFESSIONAL,
        0xFF14325C, 0xFFB08D57, 0xFF8C2F39,
        0xFF0A1F3D, 0xFF24508A,
    ),
    MONOCHROME(
        "Monochrome", ThemeFamily.PROFESSIONAL,
        0xFF2B2B2B, 0xFF5E5E5E, 0xFF3B82F6,
        0xFF111111, 0xFF3A3A3A,
    ),

    // ── Bold — bright, modern, gradient accents ──────────────────────────
    MIDNIGHT_VIOLET(
        "Midnight Violet", ThemeFamily.BOLD,
        0xFF6D28D9, 0xFFDB2777, 0xFF0EA5E9,
        0xFF4C1D95, 0xFFBE185D,
    ),
    CORAL_SUNSET(
        "Coral Sunset", ThemeFamily.BOLD,
        0xFFFF6B4A, 0xFFFFB020, 0xFF7C3AED,
        0xFFE8434B, 0xFFF97316,
    ),
    ELECTRIC_CYAN(
        "Electric Cyan", ThemeFamily.BOLD,
        0xFF06B6D4, 0xFF8B5CF6, 0xFFF43F5E,
        0xFF0E7490, 0xFF6D28D9,
    ),
    LIME_POP(
        "Lime Pop", ThemeFamily.BOLD,
        0xFF84CC16, 0xFF14B8A6, 0xFFF97316,
        0xFF3F6212, 0xFF0F766E,
    ),
    BUBBLEGUM(
        "Bubblegum", ThemeFamily.BOLD,
        0xFFEC4899, 0xFF8B5CF6, 0xFF06B6D4,
        0xFFBE185D, 0xFF7E22CE,
    ),
    AURORA(
        "Aurora", ThemeFamily.BOLD,
        0xFF10B981, 0xFF6366F1, 0xFFF59E0B,
        0xFF047857, 0xFF4338CA,
    ),

    // ── Calm — soft, muted, easy on the eyes ─────────────────────────────
    SANDSTONE(
        "Sandstone", ThemeFamily.CALM,
        0xFFA16207, 0xFF78716C, 0xFF0F766E,
        0xFF78350F, 0xFFA16207,
    ),
    SAGE(
        "Sage", ThemeFamily.CALM,
        0xFF5F7A61, 0xFF8A7F6A, 0xFF4F6D8F,
        0xFF3F5A42, 0xFF5F7A61,
    ),
    DUSTY_ROSE(
        "Dusty Rose", ThemeFamily.CALM,
        0xFFB4637A, 0xFF7D6B8A, 0xFF5E8C8A,
        0xFF8E4A5E, 0xFFB4637A,
    ),
    LAVENDER_HAZE(
        "Lavender Haze", ThemeFamily.CALM,
        0xFF7C6FBF, 0xFF9C7FA8, 0xFF5E9CB8,
        0xFF5B4FA0, 0xFF8E7CC3,
    );

    /**
     * Matching is exact and case-sensitive on the constant name, not on label. Null and unknown
     * names both give SIGNATURE, so renaming a constant silently resets anyone who stored the old
     * name.
     */
    companion object {
        /** Resolves the persisted theme name; any unknown value is `SIGNATURE`. */
        fun of(name: String?): ColourTheme =
            entries.firstOrNull { it.name == name } ?: SIGNATURE
    }
}
