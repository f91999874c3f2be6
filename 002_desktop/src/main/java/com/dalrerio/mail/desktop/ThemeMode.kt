package com.dalrerio.mail.desktop

/**
 * App-wide appearance. SYSTEM follows the Windows setting; LIGHT and DARK
 * fix the appearance regardless of it.
 */
enum class ThemeMode(val label: String) {
    /**
     * Declaration order fixes each ordinal; reordering the entries changes them.
     */
    SYSTEM("Follow Windows"),
    LIGHT("Light"),
    DARK("Dark"),
}
