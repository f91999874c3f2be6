package com.dalrerio.mail.core.organise

import com.dalrerio.mail.core.ai.Laytime
import com.dalrerio.mail.core.ai.SofEvent
import com.dalrerio.mail.core.ai.SofEvents
import java.time.LocalDate
import java.time.ZoneId

/**
 * Laytime clocks: readings, follow-up alerts, and suggestions worked out of a
 * statement of facts. The calculation is [Laytime]'s.
 */
object LaytimeClocks {

    /** Lifecycle of the clock as it stands now. */
    enum class State(val label: String) {
        /** Notice tendered, but turn time has not come round yet. */
        WAITING("Turn time running"),
        /** On the clock, not on demurrage. */
        RUNNING("Laytime running"),
        /** Used up three quarters of the allowed time. */
        WARNING("Three quarters used"),
        /** Through time allowed and onto demurrage. */
        DEMURRAGE("On demurrage"),
        /** Operations completed and the clock stopped. */
        DONE("Completed");
    }

    /** A clock with its reading worked out. */
    data class Status(
        val clock: LaytimeClock,
        val state: State,
        val statement: Laytime.Statement,
        /** Used time as a share of the allowed time, past 1.0 once on demurrage. */
        val used: Double,
        /** Roughly when the allowed time runs out, or null once on demurrage/done. */
        val expiresAt: Long?,
    )

    /**
     * Milliseconds per hour as a Double, so divisions keep their fractions.
     */
    private const val HOUR = 3_600_000.0

    /** The reading for one clock at instant [now]. */
    fun status(c: LaytimeClock, now: Long): Status {
        // With no completion the clock reads up to now, never before the NOR, so the range given
        // to calculate is never negative.
        val end = c.completed ?: maxOf(now, c.norTendered)
        val st = Laytime.calculate(c.terms, c.norTendered, end, c.stoppages.map { it.start to it.end })
        // An allowance of zero or less reads as fully used, which avoids dividing by zero.
        val used = if (c.allowedHours <= 0.0) 1.0 else {
            val share = st.usedHours / c.allowedHours
            // On demurrage the share reads 1 plus demurrage over allowance: 72 h allowed and 18 h
            // on demurrage gives 1.25.
            if (st.onDemurrage) 1.0 + st.demurrageHours / c.allowedHours else share
        }
        // Order matters: completion outranks everything, and turn time outranks demurrage and
        // warning.
        val state = when {
            c.completed != null -> State.DONE
            end < st.laytimeFrom -> State.WAITING
            st.onDemurrage -> State.DEMURRAGE
            // For 72 h allowed, the warning starts at 54 h used.
            used >= 0.75 -> State.WARNING
            else -> State.RUNNING
        }
        // Time from now before the banked allowance is gone: allowed minus used,
        // counted from now or from when a stoppage releases the ship, whichever
        // is later, and only while the clock is live.
        val left = c.allowedHours - st.usedHours
        // When several stoppages cover now, the latest end wins; otherwise the count starts now.
        val clearAt = c.stoppages.filter { it.start <= now && it.end > now }.maxOfOrNull { it.end } ?: now
        // During turn time the remaining allowance counts from when laytime starts, not from now.
        val from = maxOf(clearAt, st.laytimeFrom)
        val expires = if (state == State.DONE || state == State.DEMURRAGE) null
        else from + (left * HOUR).toLong()
        return Status(c, state, st, used, expires)
    }

    /** Clocks that want attention now, as ordinary follow-up items. */
    fun alerts(clocks: List<LaytimeClock>, now: Long, shipName: (String) -> String = { "" }): List<FollowUps.Item> =
        clocks.filter { it.completed == null }.mapNotNull { c ->
            val s = status(c, now)
            // A blank ship name falls back to "Ship".
            val ship = shipName(c.fileId).ifEmpty { "Ship" }
            when (s.state) {
                // The day count truncates: 36 hours on demurrage gives 1.
                State.DEMURRAGE -> FollowUps.Item(
                    FollowUps.Kind.LAYTIME,
                    "$ship at ${c.port}: on demurrage, ${money(s.statement.demurrage, c.currency)} so far",
                    "",
                    s.statement.demurrageFrom ?: now,
                    ((now - (s.statement.demurrageFrom ?: now)) / 86_400_000L).toInt(),
                    c.id,
                )
                // With no expiry the item is stamped now.
                State.WARNING -> FollowUps.Item(
                    FollowUps.Kind.LAYTIME,
                    "$ship at ${c.port}: ${(s.used * 100).toInt()}% of laytime used${
                        s.expiresAt?.let { ", runs out ${hoursFrom(now, it)}" } ?: ""
                    }",
                    "",
                    s.expiresAt ?: now,
                    0,
                    c.id,
                )
                else -> null
            }
        }

    /** The amount with thousands separators and two decimals, after the currency. */
    fun money(v: Double, currency: String): String = "$currency ${"%,.2f".format(v)}"

    /**
     * Anything under an hour, including a time already past, reads "within the hour".
     */
    private fun hoursFrom(now: Long, at: Long): String {
        val h = (at - now) / HOUR
        return when {
            h < 1.0 -> "within the hour"
            // From 48 h it switches to days: 30 h reads "in 30 h", 60 h reads "in 2.5 days".
            h < 48.0 -> "in ${"%.0f".format(h)} h"
            else -> "in ${"%.1f".format(h / 24)} days"
        }
    }

    /**
     * Parse statement-of-facts text into events and suggest the NOR time,
     * stoppages, waiting spans and completion from them.
     */
    fun suggest(text: String, zone: ZoneId, today: LocalDate = LocalDate.now(zone)): Suggestion =
        suggest(SofEvents.parse(text, zone, today))

    /**
     * nor and completed are null when no row matches.
     */
    data class Suggestion(
        val nor: Long?,
        val stoppages: List<LaytimeClock.Span>,
        val completed: Long?,
        val events: List<com.dalrerio.mail.core.ai.SofEvent>,
        /** Spans where the statement shows waiting time, offered for review. */
        val waiting: List<LaytimeClock.Span> = emptyList(),
    )

    private val NOR = Regex("""(?i)\bN\.?O\.?R\.?\b|notice of readiness""")
    /**
     * Acceptance rows are left out too, so the fallback lands on the tender time.
     */
    private val NOR_NOT = Regex("""(?i)re-?tender|reject|accepted""")
    private val DONE = Regex(
        """(?i)(cargo|operations?|loading|discharg\w*)\s+(operations?\s+)?completed|completed\s+(loading|discharg\w*|cargo)|hoses?\s+(off|disconnected)"""
    )

    /**
     * Work the rows into a suggestion: the NOR time, stoppage and waiting spans,
     * and the time operations completed.
     */
    fun suggest(events: List<com.dalrerio.mail.core.ai.SofEvent>): Suggestion {
        // Prefer a NOR row that mentions tendering; otherwise take the first NOR
        // row that is not a retender, rejection or acceptance.
        val tendered = events.firstOrNull {
            // The substring test also matches "retender"; NOR_NOT is applied only in the fallback
            // below.
            NOR.containsMatchIn(it.event) && it.event.lowercase().contains("tender")
        }
        val nor = tendered?.start ?: events.firstOrNull {
            NOR.containsMatchIn(it.event) && !NOR_NOT.containsMatchIn(it.event)
        }?.start
        // Stoppage rows that end after they start become spans.
        val stoppages = events
            .filter { it.isStoppage && it.end != null && it.end!! > it.start }
            .map { LaytimeClock.Span(it.start, it.end!!, it.event) }
        // Waiting rows likewise; they are offered for review, not applied here.
        val waiting = events
            .filter { it.isWaiting && it.end != null && it.end!! > it.start }
            .map { LaytimeClock.Span(it.start, it.end!!, it.event) }
        // The last completion row wins, taking its end when it has one, else its start.
        val done = events.lastOrNull { DONE.containsMatchIn(it.event) }?.let { it.end ?: it.start }
        return Suggestion(nor, stoppages, done, events, waiting)
    }

    /** A span from a statement, whether it starts ticked, and whether it is waiting time. */
    data class Candidate(val span: LaytimeClock.Span, val ticked: Boolean, val waiting: Boolean)

    /**
     * Spans to offer, deduplicated across statements and left out where the
     * clock already has them, in order of start.
     */
    fun candidates(c: LaytimeClock, suggestions: List<Suggestion>): List<Candidate> =
        suggestions.flatMap { s -> s.stoppages.map { Candidate(it, true, false) } + s.waiting.map { Candidate(it, false, true) } }
            .distinctBy { it.span.start to it.span.end }
            .filter { k -> c.stoppages.none { it.start == k.span.start && it.end == k.span.end } }
            .sortedBy { it.span.start }
}
