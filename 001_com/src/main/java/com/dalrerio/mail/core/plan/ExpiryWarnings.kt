package com.dalrerio.mail.core.plan

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Expiry warnings: decides which warning step is due for each key and builds the warning text.
 *
 * Keys on the code-signing schedule start warning at 60 days instead of 30, and their warnings carry
 * the code LIC-103 rather than LIC-101. An ended period is reported as LIC-102.
 */
object ExpiryWarnings {
    /** Standard — 30/14/7/3/1 days. */
    val STANDARD = listOf(30, 14, 7, 3, 1)
    /** Code-signing — one warning earlier. */
    val CODE_SIGNING = listOf(60, 30, 14, 7, 3, 1)

    /**
     * Milliseconds per day. expiresAt and now are epoch milliseconds, as both dates below read
     * them with Instant.ofEpochMilli.
     */
    private const val DAY = 86_400_000L

    data class Key(
        val id: String,
        val what: String,                 // e.g. "brokerage licence"
        val expiresAt: Long,
        val schedule: List<Int> = STANDARD,
        val renewVia: String = "seller",
    )

    /** What is due now: the schedule step if a threshold has been crossed and that step has not been warned about yet. */
    fun due(expiresAt: Long, now: Long, lastWarnedAt: Int?, schedule: List<Int> = STANDARD): Int? {
        /**
         * A non-positive expiresAt never warns. An ended period gets no step here; check reports
         * it as step 0.
         */
        if (expiresAt <= 0 || now >= expiresAt) return null
        /**
         * Rounds up, so any part of a final day counts as a whole day: 14 days and 1 hour left
         * gives 15.
         */
        val daysLeft = ((expiresAt - now + DAY - 1) / DAY).toInt()
        // The threshold crossed most recently = the smallest schedule number that daysLeft has already fallen to or below.
        val step = schedule.filter { daysLeft <= it }.minOrNull() ?: return null
        /**
         * Skip if this step, or a later and smaller one, was already warned. With a last warning
         * at 30 and 5 days left, step 7 is sent once and 14 is never sent.
         */
        if (lastWarnedAt != null && lastWarnedAt <= step) return null
        return step
    }

    /** The user-facing warning text. */
    fun text(what: String, expiresAt: Long, now: Long): String {
        val days = ((expiresAt - now + DAY - 1) / DAY).toInt()
        // The date is taken in UTC, so near midnight it can differ from the user's local date.
        val date = Instant.ofEpochMilli(expiresAt).atZone(ZoneOffset.UTC).toLocalDate()
            .format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH))
        val span = if (days == 1) "1 day" else "$days days"
        return "Your $what ends in $span, on $date."
    }

    data class Warning(val key: Key, val step: Int, val text: String) {
        /** Is the period over. */
        val ended get() = step == 0
        val code: String get() = when {
            ended -> "LIC-102"
            // The first-element test also catches parsed schedules that start at 60, since those
            // are never the CODE_SIGNING instance itself.
            key.schedule === CODE_SIGNING || key.schedule.firstOrNull() == 60 -> "LIC-103"
            else -> "LIC-101"
        }
    }

    /** What is due across all of the given keys; an ended key yields step 0 unless step 0 was already warned about. */
    fun check(keys: List<Key>, now: Long, lastWarned: Map<String, Int>): List<Warning> =
        keys.mapNotNull { k ->
            when {
                k.expiresAt <= 0 -> null
                now >= k.expiresAt -> {
                    val last = lastWarned[k.id]
                    // A null entry (never warned) also warns. Once step 0 is recorded, the ended
                    // warning is not repeated.
                    if (last != 0) Warning(k, 0, "Your ${k.what} ended on ${date(k.expiresAt)}.") else null
                }
                else -> due(k.expiresAt, now, lastWarned[k.id], k.schedule)?.let { step ->
                    Warning(k, step, text(k.what, k.expiresAt, now))
                }
            }
        }

    /** Keys that end within [withinDays] days (already ended ones included), earliest first. */
    fun endingSoon(keys: List<Key>, now: Long, withinDays: Int = 30): List<Key> =
        keys.filter { it.expiresAt > 0 && (it.expiresAt - now) <= withinDays * DAY }
            .sortedBy { it.expiresAt }

    /** Parses "14, 7" or "14; 7; 1" into days — descending, unique, 1..365. null → the text is invalid. */
    fun parseSchedule(text: String): List<Int>? {
        // Splitting "14, 7" on each separator leaves an empty piece between the comma and the
        // space, so blank pieces are dropped.
        val parts = text.split(',', ' ', ';').filter { it.isNotBlank() }
        // This return exits parseSchedule, so a single non-number such as "14, x" makes the whole
        // text invalid.
        val days = parts.map { it.trim().toIntOrNull() ?: return null }
        if (days.isEmpty() || days.any { it !in 1..365 }) return null
        // "7, 14, 7" gives [14, 7]. A leading 60 makes Warning.code report LIC-103.
        return days.distinct().sortedDescending()
    }

    fun scheduleText(schedule: List<Int>): String = schedule.joinToString(", ")

    private fun date(at: Long): String =
        Instant.ofEpochMilli(at).atZone(ZoneOffset.UTC).toLocalDate()
            .format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH))
}
