/*
 * Three named corner-radius presets, each a labelled set of five radii rising from xs to xl.
 */
package com.dalrerio.mail.core.look

/** The corner-radius set. */
enum class Corners(val label: String, val xs: Int, val s: Int, val m: Int, val l: Int, val xl: Int) {
    ROUND("Round", xs = 10, s = 14, m = 20, l = 26, xl = 32),
    SOFT("Soft", xs = 6, s = 10, m = 14, l = 20, xl = 28),
    SHARP("Sharp", xs = 2, s = 4, m = 6, l = 8, xl = 12),
}
