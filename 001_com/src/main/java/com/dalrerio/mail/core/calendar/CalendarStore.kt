package com.dalrerio.mail.core.calendar

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The calendar.
 *
 * All events are kept decoded in memory and persisted as one JSON snapshot through
 * [load] and [save]. Time is epoch-milliseconds throughout; conversion to the display
 * zone happens only at the edges (day bucketing).
 */
class CalendarStore(
    private val load: () -> ByteArray? = { null },
    private val save: (ByteArray) -> Unit = { _ -> },
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
) {
    // Unknown keys are skipped when decoding, and fields left at their defaults are not written.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
    private val byId = LinkedHashMap<String, CalendarEvent>()
    private val reminded = HashSet<String>()

    init {
        // An unreadable or undecodable snapshot leaves the store empty instead of failing
        // construction.
        runCatching {
            load()?.let { bytes -> json.decodeFromString<Snapshot>(bytes.decodeToString()) }
        }.getOrNull()?.let { snap ->
            snap.events.forEach { byId[it.id] = it }
            reminded.addAll(snap.reminded)
        }
    }

    @Synchronized
    fun all(): List<CalendarEvent> = byId.values.sortedBy { it.start }

    @Synchronized
    fun get(id: String): CalendarEvent? = byId[id]

    @Synchronized
    fun byUid(uid: String): CalendarEvent? =
        if (uid.isEmpty()) null else byId.values.firstOrNull { it.uid == uid }

    @Synchronized
    fun save(e: CalendarEvent): CalendarEvent {
        val id = e.id.ifBlank { UUID.randomUUID().toString() }
        // Blank ids and uids get fresh random values, so every stored event can be found by both.
        val uid = e.uid.ifBlank { "${UUID.randomUUID()}@eaglemail" }
        val stored = e.copy(id = id, uid = uid, updatedAt = System.currentTimeMillis())
        byId[stored.id] = stored
        flush()
        return stored
    }

    @Synchronized
    fun delete(id: String) {
        byId.remove(id)
        flush()
    }

    /**
     * Replace everything this account contributed: all synced events of the account
     * are removed and [events] are stored in their place; local events are untouched.
     */
    @Synchronized
    fun replaceSynced(accountId: String, events: List<CalendarEvent>) {
        // Removing through the values view removes the map entries themselves.
        byId.values.removeAll { it.synced && it.syncAccountId == accountId }
        events.forEach { byId[it.id] = it }
        flush()
    }

    /**
     * File an invitation or a reply that arrived by mail. Returns the event that
     * now exists for this invitation, or null when nothing was filed.
     * A reply updates the answers on the stored copy (null if there is none); a
     * request the account already holds is ignored when its sequence number is older
     * and it is not a cancellation, otherwise it replaces the stored copy while
     * keeping its id, own answer and colour.
     */
    @Synchronized
    fun fileInvitation(e: CalendarEvent, messageId: String = ""): CalendarEvent? {
        val existing = byUid(e.uid)
        if (e.method == "REPLY") {
            val ex = existing ?: return null
            // Matched by exact e-mail here, unlike answer(), which ignores case. When a reply
            // lists an address twice, the last answer wins.
            val answers = e.attendees.associate { it.email to it.answer }
            val merged = ex.copy(
                attendees = ex.attendees.map { a -> answers[a.email]?.let { a.copy(answer = it) } ?: a },
            )
            byId[ex.id] = merged
            flush()
            return merged
        }
        if (existing == null) return save(e.copy(fromMessageId = messageId))
        // An equal sequence replaces the stored copy; only a strictly older one is dropped, and a
        // cancellation is never dropped.
        if (e.sequence < existing.sequence && !e.cancelled) return null
        // The id stays so existing references keep pointing at this event; our answer and colour
        // are local and not carried by the incoming copy.
        val merged = e.copy(id = existing.id, myAnswer = existing.myAnswer, fromMessageId = messageId, colour = existing.colour)
        byId[existing.id] = merged
        flush()
        return merged
    }

    /**
     * Record what the recipient answered. Returns the ics text to e-mail back when
     * there is an organiser to send it to; null when the event is unknown or has no
     * organiser.
     */
    @Synchronized
    fun answer(id: String, me: String, myName: String, answer: Answer): String? {
        val e = byId[id] ?: return null
        val updated = e.copy(
            attendees = e.attendees.map {
                if (it.email.equals(me, ignoreCase = true)) it.copy(answer = answer) else it
            },
            myAnswer = answer,
        )
        byId[id] = updated
        flush()
        return if (e.organiser.isNotEmpty()) Ics.reply(updated, me, myName, answer) else null
    }

    // --- queries ---

    /** Events overlapping [from, to), cancelled ones excluded, sorted by start. */
    @Synchronized
    fun between(from: Long, to: Long): List<CalendarEvent> =
        byId.values.filter { it.start < to && it.end > from && !it.cancelled }.sortedBy { it.start }

    /** A 6×7 month grid, starting on the Monday on or before the 1st of the month. */
    fun month(year: Int, month: Int): List<Pair<LocalDate, List<CalendarEvent>>> {
        val z = zone()
        // For October 2025 the 1st is a Wednesday, so the grid runs from Monday 29 September to
        // Sunday 9 November.
        val first = LocalDate.of(year, month, 1).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        return (0..<42).map { first.plusDays(it.toLong()) }.map { d ->
            d to between(d.atStartOfDay(z).toInstant().toEpochMilli(),
                d.plusDays(1).atStartOfDay(z).toInstant().toEpochMilli())
        }
    }

    fun week(day: LocalDate): List<Pair<LocalDate, List<CalendarEvent>>> {
        val z = zone()
        val mon = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        return (0..<7).map { mon.plusDays(it.toLong()) }.map { d ->
            d to between(d.atStartOfDay(z).toInstant().toEpochMilli(),
                d.plusDays(1).atStartOfDay(z).toInstant().toEpochMilli())
        }
    }

    /** Events from an hour before [now] up to [days] days after it. */
    fun agenda(now: Long, days: Int = 14): List<CalendarEvent> =
        between(now - 60 * 60_000L, now + days * 86_400_000L)

    // --- reminders ---

    /**
     * Events whose reminder falls due, which started less than an hour ago or are
     * still to come, and which haven't been reminded about yet. They are marked as
     * reminded before returning.
     */
    @Synchronized
    fun dueReminders(now: Long): List<CalendarEvent> {
        val due = byId.values.filter {
            // A reminder of 15 minutes on a 10:00 event is due from 09:45 until 11:00; zero or
            // less means no reminder.
            !it.cancelled && it.id !in reminded && it.reminderMinutes > 0 &&
                it.start - it.reminderMinutes * 60_000L <= now &&
                it.start > now - 60 * 60_000L
        }
        if (due.isNotEmpty()) {
            // Ids are recorded and persisted before returning, so a second call returns nothing
            // for the same events.
            reminded += due.map { it.id }
            flush()
        }
        return due.sortedBy { it.start }
    }

    @Synchronized
    fun flush() {
        save(json.encodeToString(Snapshot(byId.values.toList(), reminded.toSet())).encodeToByteArray())
    }

    @Serializable private data class Snapshot(val events: List<CalendarEvent> = emptyList(), val reminded: Set<String> = emptySet())

    companion object {
        /**
         * Loosely-formatted date → LocalDate, e.g. "31 Dec 2025", "31-Dec-25",
         * "31/12/2025", "Dec 31, 2025", "31st December 2025".
         *
         * The formats are tried in order. Numeric dates are read day first:
         * "10/02/2026" is the 10th of February.
         */
        fun looseDate(text: String): LocalDate? {
            // Collapses runs of whitespace and drops ordinal suffixes after a digit, so "31st
            // December 2025" becomes "31 December 2025"; "August" keeps its "st" because no digit
            // precedes it.
            val t = text.trim().replace(Regex("\\s+"), " ").replace(Regex("(?<=\\d)(st|nd|rd|th)\\b"), "")
            return LOOSE.firstNotNullOfOrNull { fmt ->
                runCatching { LocalDate.parse(t, fmt) }.getOrNull()
            }
        }

        /**
         * English month names, in any letter case, whatever the device locale. The two-digit-year
         * patterns come last and read "yy" as 2000–2099, so "31-Dec-25" is 2025-12-31.
         */
        private val LOOSE: List<DateTimeFormatter> = listOf(
            "yyyy-MM-dd",
            "dd MMM yyyy", "d MMM yyyy", "dd-MMM-yyyy", "d-MMM-yyyy",
            "dd/MM/yyyy", "d/M/yyyy", "dd-MM-yyyy", "dd.MM.yyyy",
            "MMM dd, yyyy", "MMM d, yyyy",
            "dd MMMM yyyy", "d MMMM yyyy", "MMMM d, yyyy",
            "dd MMM yy", "dd/MM/yy", "dd-MMM-yy",
        ).map { DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(it).toFormatter(Locale.ENGLISH) }
    }
}
