package com.dalrerio.mail.vessel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Local and UTC clock formatting, e.g. "2026-10-20 0930 LT (UTC+8) = 0130 UTC".
 */
object ShipTime {

    /** UTC offsets in minutes: every half hour from -12:00 to +14:00, plus 345, 525 and 765. */
    val ZONES: List<Int> =
        ((-720..840 step 30).toList() + listOf(345, 525, 765)).sorted()

    /** A UTC offset in minutes as a label: 480 becomes "UTC+8", 345 becomes "UTC+5:45". */
    fun zone(minutes: Int): String {
        if (minutes == 0) return "UTC"
        val sign = if (minutes > 0) "+" else "-"
        val a = Math.abs(minutes)
        // Divides the absolute value, so -570 becomes "UTC-9:30", not "-9:-30".
        val parts = a / 60
        val frac = if (a % 60 == 0) "" else String.format(":%02d", a % 60)
        return "UTC$sign$parts$frac"
    }

    /**
     * Shifts the instant by the offset and formats it as UTC, so any offset, even 345, prints as
     * local wall time without a named zone.
     */
    private fun fmt(t: Long, minutes: Int, pattern: String): String {
        // Locale.ENGLISH keeps month names like "Oct" the same on every device.
        val f = SimpleDateFormat(pattern, Locale.ENGLISH).also {
            it.timeZone = TimeZone.getTimeZone("UTC")
        }
        return f.format(Date(t + minutes * 60_000L))
    }

    /**
     * "2026-10-20 1930 LT (UTC+8) = 1130 UTC"; the UTC part carries its own
     * date when it falls on another day.
     */
    fun stamp(t: Long, minutes: Int): String {
        val local = fmt(t, minutes, "yyyy-MM-dd HHmm") + " LT (${zone(minutes)})"
        val same = sameUtcDay(t, minutes)
        // The UTC date is shown only when it differs from the local date, e.g. 0300 LT at UTC+8 is
        // the previous UTC day.
        val utc = fmt(t, 0, if (same) "HHmm" else "yyyy-MM-dd HHmm")
        return "$local = $utc UTC"
    }

    private fun sameUtcDay(t: Long, minutes: Int): Boolean =
        fmt(t, minutes, "yyyyMMdd") == fmt(t, 0, "yyyyMMdd")

    /** Just the local time: "1930 LT 20 Oct". */
    fun local(t: Long, minutes: Int): String = fmt(t, minutes, "HHmm 'LT' dd MMM")

    /**
     * Parse "0930", "930", "9:30" or "09.30" as that local time on the current
     * local day, into epoch millis. Null when it is not such a time.
     */
    fun parseLocal(text: String, minutes: Int, now: Long = System.currentTimeMillis()): Long? {
        val m = Regex("""^\s*(\d{1,2})[:.]?(\d{2})\s*$""").find(text) ?: return null
        val h = m.groupValues[1].toInt()
        val min = m.groupValues[2].toInt()
        // The regex allows two digits each, so 24-99 hours and 60-99 minutes are rejected here.
        if (h > 23 || min > 59) return null
        // Start of the current day in the local zone, expressed on the shifted clock.
        val dayStart = Math.floorDiv(now + minutes * 60_000L, 86_400_000L) * 86_400_000L
        // Subtracting the offset turns local wall time into true epoch millis: "0930" at 480 gives
        // 0130 UTC that day.
        return dayStart + (h * 60 + min) * 60_000L - minutes * 60_000L
    }
}
