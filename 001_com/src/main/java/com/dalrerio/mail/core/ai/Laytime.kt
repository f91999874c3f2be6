/*
 * Works out a laytime statement from charter terms, a NOR time, a completion time and exception
 * intervals, then renders that statement as plain text. calculate moves the start forward by the
 * turn time, clips and merges the exceptions, and walks through them to find when the allowance
 * ran out. It then prices either demurrage or despatch. text only formats a Statement that
 * calculate has produced, in the zone it is given. Instants are epoch milliseconds and durations
 * are hours.
 */
package com.dalrerio.mail.core.ai

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.max
import kotlin.math.min

/**
 * Laytime and demurrage calculator. Turn time, exceptions, once on
 * demurrage, and despatch at part-day rates are all worked out in code.
 */
object Laytime {

    /** The charter party's laytime terms. */
    data class Terms(
        val allowedHours: Double,
        val turnTimeHours: Double = 6.0,
        val demurragePerDay: Double,
        val despatchPerDay: Double = 0.0,
        val onceOnDemurrage: Boolean = true,
        val currency: String = "USD",
    )

    /**
     * The hour and money figures here are rounded to two decimals, while the instants are raw
     * epoch milliseconds.
     */
    data class Statement(
        val norTendered: Long,
        val laytimeFrom: Long,
        val completed: Long,
        val allowedHours: Double,
        val usedHours: Double,
        val exceptedHours: Double,
        /** Null on despatch; the moment laytime ran out on demurrage. */
        val demurrageFrom: Long?,
        val demurrageHours: Double,
        val demurrage: Double,
        /** Laytime left over when the work beat the allowance; 0 on demurrage. */
        val despatchHours: Double,
        val despatch: Double,
        /** The intervals counted as not laytime, already intersected and merged. */
        val exceptions: List<Pair<Long, Long>>,
        val currency: String,
    ) {
        val onDemurrage: Boolean get() = demurrageFrom != null
    }

    /**
     * Exceptions are (start, end) millisecond pairs in any order and may overlap. Parts that fall
     * outside the window from laytime start to completion are dropped.
     */
    fun calculate(
        terms: Terms,
        norTendered: Long,
        completed: Long,
        exceptions: List<Pair<Long, Long>> = emptyList(),
    ): Statement {
        val h = 3_600_000.0
        // With the default 6-hour turn time, laytime starts 21,600,000 ms after NOR.
        val from = norTendered + (terms.turnTimeHours * h).toLong()
        // Exception intervals intersected with the laytime window,
        // merged as they overlap so no hour is counted twice.
        val exc = merge(exceptions.map { (s, e) ->
            max(s, from) to min(e, completed)
        }.filter { it.second > it.first })

        var remaining = terms.allowedHours
        var t = from
        var demurrageFrom: Long? = null
        var excepted = 0.0

        // Each gap of counted time before the next exception is charged against the allowance. For
        // example, with 10 h allowed from 08:00 and an exception from 12:00 to 14:00, the 4 h gap
        // leaves 6 h, and t jumps to 14:00.
        for ((s, e) in exc) {
            val normal = (s - t) / h
            if (normal >= remaining) {
                // The allowance ends partway through this gap, so demurrage starts that many hours
                // after t.
                demurrageFrom = t + (remaining * h).toLong()
                break
            }
            remaining -= normal
            excepted += (e - s) / h
            t = e
        }
        if (demurrageFrom == null) {
            // This is the counted time after the last exception. Continuing the example,
            // completion at 22:00 gives a tail of 8 h, which is at least 6 h, so demurrage starts
            // at 20:00.
            val tail = (completed - t) / h
            if (tail >= remaining) {
                demurrageFrom = t + (remaining * h).toLong()
            } else {
                remaining -= tail
            }
        }

        var demurrageHours = 0.0
        if (demurrageFrom != null) {
            demurrageHours = (completed - demurrageFrom) / h
            // "Once on demurrage": exceptions inside the demurrage period
            // no longer count; otherwise they are taken off demurrage.
            if (!terms.onceOnDemurrage) {
                // Each merged exception that ends after demurrage began is clipped to start at
                // demurrageFrom. For example, an exception from 21:00 to 21:30 during demurrage
                // from 20:00 takes 0.5 h off.
                val exLate = exc.map { (s, e) ->
                    max(s, demurrageFrom) to e
                }.filter { it.second > it.first }.sumOf { (s, e) -> (e - s) / h }
                demurrageHours -= exLate
                excepted += exLate
            }
            // Nothing is left over on demurrage, so despatch comes to zero.
            remaining = 0.0
        }
        // Used time is the whole span from laytime start to completion minus the excepted hours.
        val used = (completed - from) / h - excepted

        // A negative despatch rate gives no despatch, and zero means half the demurrage rate.
        val rate = when {
            terms.despatchPerDay < 0 -> 0.0
            terms.despatchPerDay == 0.0 -> terms.demurragePerDay / 2
            else -> terms.despatchPerDay
        }

        // Negative used or demurrage hours are clamped to zero before they are rounded and priced.
        // Money is day-rate times hours over 24.
        return Statement(
            norTendered = norTendered,
            laytimeFrom = from,
            completed = completed,
            allowedHours = terms.allowedHours,
            usedHours = round(used.coerceAtLeast(0.0)),
            exceptedHours = round(excepted),
            demurrageFrom = demurrageFrom,
            demurrageHours = round(demurrageHours.coerceAtLeast(0.0)),
            demurrage = round2(demurrageHours.coerceAtLeast(0.0) / 24 * terms.demurragePerDay),
            despatchHours = round(remaining),
            despatch = round2(remaining / 24 * rate),
            exceptions = exc,
            currency = terms.currency,
        )
    }

    /**
     * Sorts by start and extends the last span when the next one overlaps or touches it. For
     * example, (1,5), (3,8) and (10,12) become (1,8) and (10,12).
     */
    private fun merge(spans: List<Pair<Long, Long>>): List<Pair<Long, Long>> {
        val out = mutableListOf<Pair<Long, Long>>()
        for (s in spans.sortedBy { it.first }) {
            val last = out.lastOrNull()
            if (last != null && s.first <= last.second) {
                out[out.lastIndex] = last.first to max(last.second, s.second)
            } else {
                out += s
            }
        }
        return out
    }

    /**
     * Rounds to two decimals, so 1.236 becomes 124 hundredths, which is 1.24.
     */
    private fun round(h: Double) = Math.round(h * 100) / 100.0
    private fun round2(v: Double) = Math.round(v * 100) / 100.0

    /** The statement as plain text. */
    fun text(s: Statement, vessel: String, port: String, zone: ZoneId): String {
        val f = DateTimeFormatter.ofPattern("EEE d MMM yyyy HH:mm")
        fun at(ms: Long) = Instant.ofEpochMilli(ms).atZone(zone).format(f)
        // Whole days, then leftover hours, then rounded minutes. For example, 30.5 h becomes 1 d
        // 06 h 30 m.
        fun dh(h: Double) = "%d d %02d h %02d m".format(
            (h / 24).toInt(), (h % 24).toInt(), Math.round(h * 60 % 60).toInt(),
        )
        val b = StringBuilder()
        b.appendLine("LAYTIME STATEMENT: $vessel at $port")
        b.appendLine()
        b.appendLine("NOR tendered:        ${at(s.norTendered)}")
        b.appendLine("Laytime commenced:   ${at(s.laytimeFrom)}")
        b.appendLine("Completed:           ${at(s.completed)}")
        b.appendLine("Laytime allowed:     ${dh(s.allowedHours)}")
        if (s.exceptions.isNotEmpty()) {
            b.appendLine("Time excepted:")
            for ((es, ee) in s.exceptions) {
                b.appendLine("  ${at(es)} to ${at(ee)}  (${dh((ee - es) / 3_600_000.0)})")
            }
        }
        b.appendLine("Laytime used:        ${dh(s.usedHours)}")
        // onDemurrage means demurrageFrom is not null, so the !! below holds.
        if (s.onDemurrage) {
            b.appendLine("On demurrage from:   ${at(s.demurrageFrom!!)}")
            b.appendLine("Time on demurrage:   ${dh(s.demurrageHours)}")
            b.appendLine("DEMURRAGE DUE:       ${s.currency} ${"%,.2f".format(s.demurrage)}")
        } else {
            b.appendLine("Time saved:          ${dh(s.despatchHours)}")
            b.appendLine("DESPATCH DUE:        ${s.currency} ${"%,.2f".format(s.despatch)}")
        }
        b.appendLine()
        // The zone id is printed so the formatted times can be read correctly.
        b.append("All times ${zone.id}. ")
        b.append("Figures by Eagle Mail's calculator from the SOF events listed; ")
        b.append("subject to the charter party terms.")
        return b.toString()
    }
}
