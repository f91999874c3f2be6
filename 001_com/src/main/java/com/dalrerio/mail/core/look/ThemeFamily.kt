/*
 * Names the three families grouping colour themes, each with a display label and one-line
 * description.
 */
package com.dalrerio.mail.core.look

/** The three colour-theme families. */
enum class ThemeFamily(val label: String, val about: String) {
    PROFESSIONAL("Professional", "Calm colours for the office and the bridge"),
    BOLD("Bold", "Bright, modern colours with a gradient frame"),
    CALM("Calm", "Soft, muted colours that are easy on the eyes"),
}
