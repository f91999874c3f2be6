package com.dalrerio.mail.core.net

import java.time.Instant
import java.time.ZoneId

import kotlinx.serialization.Serializable

/** Remote-work rule: whether it is allowed, and on which days and hours. */
@Serializable
data class RemoteRule(
    val allowed: Boolean = false,
    val days: List<Int> = listOf(1, 2, 3, 4, 5),
    val from: String = "08:00",
    val to: String = "18:00",
) {
    /** The refusal reason when remote work is not allowed at [now], or null. */
    fun refusal(now: Long, zone: ZoneId = ZoneId.systemDefault()): String? {
        if (!allowed) return "is not allowed to work remotely"
        val t = Instant.ofEpochMilli(now).atZone(zone)
        val dow = t.dayOfWeek.value                  // 1 Mon .. 7 Sun
        val hm = t.hour * 60 + t.minute
        // The window is half-open, so with 08:00–18:00 the time 17:59 is allowed and 18:00 is
        // refused.
        return if (dow in days && hm >= refusalMins(from) && hm < refusalMins(to)) null
        else "may work remotely only $label"
    }

    private fun refusalMins(s: String): Int {
        val p = s.split(':')
        // A missing minutes part counts as zero, so "9" gives 540.
        return p[0].toInt() * 60 + (p.getOrElse(1) { "0" }).toInt()
    }

    /** Human label, e.g. "Mon\u2013Fri 08:00\u201318:00". */
    val label: String get() {
        val names = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
        val d = days.sorted()
        // Days are sorted first, so [5, 1, 2, 3, 4] still shows Mon–Fri.
        val dt = when {
            d == listOf(1, 2, 3, 4, 5) -> "Mon\u2013Fri"
            d.size == 7 -> "every day"
            d.isEmpty() -> "no day"
            else -> d.joinToString(", ") { names[it - 1] }
        }
        return "$dt $from\u2013$to"
    }
}
