package com.dalrerio.mail.core.look

/** How the words are set. */
enum class TypeStyle(val label: String, val about: String) {
    /**
     * Entry order fixes ordinal() and values() order, so reordering changes both.
     */
    MODERN("Modern", "Plus Jakarta Sans, with Space Grotesk headings"),
    CLASSIC("Classic", "The system font, as in 1.0"),
}
