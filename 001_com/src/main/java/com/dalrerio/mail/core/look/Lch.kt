package com.dalrerio.mail.core.look

import kotlin.math.atan2
import kotlin.math.cbrt
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sin

/**
 * An Oklab colour in cylindrical form: lightness, chroma and hue (radians).
 */
internal data class Lch(val l: Double, val c: Double, val h: Double) {

    /** Back to gamma-encoded ARGB, reducing chroma step by step if out of gamut. */
    fun argb(): Long {
        var chroma = c
        // Forty steps of 0.92 shrink chroma to about 3.6% of its start. Past that, the colour
        // falls back to grey below.
        repeat(40) {
            val rgb = toRgb(l, chroma * cos(h), chroma * sin(h))
            // The ±0.0005 slack accepts rounding noise at the gamut edge, and pack clamps whatever
            // slips through.
            if (rgb.all { it in -0.0005..1.0005 } || chroma < 1e-4) return pack(rgb)
            chroma *= 0.92
        }
        // With zero chroma the hue drops out, so only lightness survives.
        return pack(toRgb(l, 0.0, 0.0))
    }

    companion object {
        /** Converts a gamma-encoded ARGB colour, e.g. `0xFF0D3F65`, to LCh. */
        fun of(argb: Long): Lch {
            val (r, g, b) = Themes.linear(argb) // linear-light channels

            // Linear sRGB → LMS (Oklab matrix).
            val l = cbrt(0.4122214708 * r + 0.5363325363 * g + 0.0514459929 * b)
            val m = cbrt(0.2119034982 * r + 0.6806995451 * g + 0.1073969566 * b)
            val s = cbrt(0.0883024619 * r + 0.2817188376 * g + 0.6299787005 * b)

            // Oklab.
            val L = 0.2104542553 * l + 0.7936177850 * m - 0.0040720468 * s
            val A = 1.9779984951 * l - 2.4285922050 * m + 0.4505937099 * s
            val B = 0.0259040371 * l + 0.7827717662 * m - 0.8086757660 * s

            // ...and its cylindrical form: lightness, chroma, hue.
            return Lch(L, hypot(A, B), atan2(B, A))
        }

        /** Inverse of [of]'s Oklab step: L/a/b → linear-light RGB triple. */
        private fun toRgb(L: Double, A: Double, B: Double): DoubleArray {
            // Cubing undoes the cube roots taken in of().
            val l = (L + 0.3963377774 * A + 0.2158037573 * B).pow(3)
            val m = (L - 0.1055613458 * A - 0.0638541728 * B).pow(3)
            val s = (L - 0.0894841775 * A - 1.2914855480 * B).pow(3)
            return doubleArrayOf(
                +4.0767416621 * l - 3.3077115913 * m + 0.2309699292 * s,
                -1.2684380046 * l + 2.6097574011 * m - 0.3413193965 * s,
                -0.0041960863 * l - 0.7034186147 * m + 1.7076147010 * s,
            )
        }

        private fun pack(rgb: DoubleArray): Long {
            // Linear channel → gamma-encoded 0..255.
            fun g(v: Double): Long {
                // Clamping keeps pow away from negative input, which would give NaN.
                val c = v.coerceIn(0.0, 1.0)
                val s = if (c <= 0.0031308) 12.92 * c
                else 1.055 * c.pow(1.0 / 2.4) - 0.055
                // Adding 0.5 rounds to nearest. For example, linear 0.5 encodes to 0.7354, and
                // 0.7354 × 255 + 0.5 truncates to 188.
                return (s * 255.0 + 0.5).toLong().coerceIn(0L, 255L)
            }
            return 0xFF000000L or (g(rgb[0]) shl 16) or (g(rgb[1]) shl 8) or g(rgb[2])
        }
    }
}
