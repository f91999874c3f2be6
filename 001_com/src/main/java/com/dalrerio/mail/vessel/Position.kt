package com.dalrerio.mail.vessel

import java.util.Locale

/**
 * Ship positions as degrees and decimal minutes — `07°29.8'N 079°29.0'E` — both for display
 * and for reading a position back out of a message. Decimal-degree input is also understood.
 */
object Position {

    /** Format decimal degrees as degrees-and-decimal-minutes pair. */
    fun format(lat: Double, lon: Double): String =
        "${formatPart(lat, 2, 'N', 'S')} ${formatPart(lon, 3, 'E', 'W')}"

    /**
     * Find a position in text. Understands degrees-and-decimal-minutes (07° 29.8' N …)
     * and bare decimal degrees (7.4967, 79.4833). Returns (lat, lon) in decimal degrees, or
     * null when none is found.
     */
    fun parse(text: String): Pair<Double, Double>? {
        // Uppercasing lets lowercase hemisphere letters match the pattern.
        val t = text.trim().uppercase(Locale.ENGLISH)
        // Decimal degrees first: "7.4967, 79.4833" or "7.4967 79.4833"
        Regex("^(-?\\d{1,2}(?:\\.\\d+)?)\\s*[, ]\\s*(-?\\d{1,3}(?:\\.\\d+)?)$").find(t)?.let { m ->
            val lat = m.groupValues[1].toDouble()
            val lon = m.groupValues[2].toDouble()
            // An out-of-range decimal pair returns null without trying the minutes form.
            return if (lat in -90.0..90.0 && lon in -180.0..180.0) lat to lon else null
        }
        // Degrees + decimal minutes: 07° 29.8' N 079° 29.0' E
        val dm = Regex("""(\d{1,3})\D+(\d{1,2}(?:\.\d+)?)\D*([NSEW])""")
            .findAll(t)
            .toList()
        // Exactly two groups are required; a third number-and-letter group rejects the text.
        if (dm.size != 2) return null
        fun v(g: MatchResult): Double {
            // 07° 29.8' N gives 7 + 29.8 / 60 ≈ 7.4967.
            val d = g.groupValues[1].toDouble() + g.groupValues[2].toDouble() / 60.0
            return if (g.groupValues[3] == "S" || g.groupValues[3] == "W") -d else d
        }
        // latitude must come first, then longitude
        val latM = dm[0]
        val lonM = dm[1]
        if (latM.groupValues[3] !in setOf("N", "S")) return null
        if (lonM.groupValues[3] !in setOf("E", "W")) return null
        val lat = v(latM)
        val lon = v(lonM)
        return if (lat in -90.0..90.0 && lon in -180.0..180.0) lat to lon else null
    }

    private fun formatPart(v: Double, degDigits: Int, pos: Char, neg: Char): String {
        val a = kotlin.math.abs(v)
        // The sign is dropped here and shown only by the hemisphere letter.
        val deg = a.toInt()
        var min = (a - deg) * 60.0
        var d = deg
        // guard against rounding giving 60.0'
        if (min >= 59.95) { d += 1; min = 0.0 }
        // -7.5, 79.4833 formats as 07°30.0'S 079°29.0'E.
        val fmt = "%0${degDigits}d°%04.1f'%c"
        return String.format(java.util.Locale.ENGLISH, fmt, d, min, if (v >= 0) pos else neg)
    }
}
