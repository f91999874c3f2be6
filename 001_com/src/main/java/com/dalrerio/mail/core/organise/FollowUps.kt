/*
 * Builds one ranked list of follow-ups from several sources. Outgoing text goes through promises,
 * which picks out "I/we will …" sentences and reads a due date from the words after the action
 * using dueDate. Incoming text goes through incoming, which also picks out requests that carry a
 * deadline and, if given, an hour. commitments runs incoming over recent mail, drops commitments
 * already answered or due too far ahead, and produces Items. collect merges those Items with
 * unanswered mail, quiet references, overdue acknowledgements, due tasks and dated promises, then
 * sorts them by urgency and due time. The object holds no mutable state of its own, only
 * precompiled patterns and a weekday lookup.
 */
package com.dalrerio.mail.core.organise

import com.dalrerio.mail.core.ack.AckRecipient
import com.dalrerio.mail.core.ack.AckRequest
import com.dalrerio.mail.core.calendar.CalendarStore
import com.dalrerio.mail.core.mail.FollowUp
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.ref.Correspondence
import com.dalrerio.mail.core.tasks.TaskItem
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

/**
 * Follow-up collector — pure logic. It gathers the things that are past their
 * date into one actionable list: unanswered mail, references
 * that have gone quiet, overdue acknowledgements, due tasks — and promises
 * read OUT of outgoing mail ("I will send this by Friday").
 */
object FollowUps {

    /** A commitment the user wrote in an outgoing mail. */
    data class Promise(val what: String, val by: LocalDate?, val sentence: String)

    /**
     * Milliseconds in one day; every day count below divides or multiplies epoch-millisecond
     * values by it.
     */
    private const val DAY = 86_400_000L

    /**
     * Extract commitments from outgoing text. English patterns — other
     * languages simply yield nothing.
     */
    fun promises(text: String, sentOn: LocalDate): List<Promise> =
        PROMISE.findAll(text).map { m ->
            val what = m.groupValues[1].trim().trimEnd(',')
            // The due date is read only from the text after the action phrase, so a date inside
            // the action itself is ignored.
            val tail = m.value.substringAfter(what).lowercase()
            // A sentence with no recognisable deadline still becomes a Promise, with a null due
            // date.
            Promise(what, dueDate(tail, sentOn), m.value.trim())
        }.distinctBy { it.what.lowercase() }.take(10).toList()

    private val PROMISE = Regex(
        """(?i)\b(?:i|we)(?:'ll| will| shall| am going to| are going to)\s+""" +
            """((?:send|forward|revert|confirm|arrange|provide|update|advise|share|""" +
            """submit|get back|let you know|call|check|complete|issue|return|sign|pay)""" +
            """[^.!?\n]{0,120}?)(?:\s+(?:by|before|on|within|tomorrow|today|""" +
            """(?:next|this)(?=\s+(?:week|month|year|morning|afternoon|evening|\w*day)\b))\b""" +
            """([^.!?\n]{0,40}))?[.!?\n]""",
    )

    /** Read "by …" from the tail after the action — and ONLY there.
     *  No recognisable tail = no due date. */
    private fun dueDate(tail: String, from: LocalDate): LocalDate? {
        // The order of checks matters: tomorrow and today win over any weekday or date named in
        // the same tail.
        if ("tomorrow" in tail) return from.plusDays(1)
        if ("today" in tail || "end of day" in tail || "eod" in tail) return from
        // "day" also matches "days", so "within 3 days" gives three days later. An hour count
        // keeps the same day.
        Regex("within (\\d+) (day|week|hour)").find(tail)?.let {
            val n = it.groupValues[1].toLong()
            return when (it.groupValues[2]) {
                "week" -> from.plusWeeks(n)
                "hour" -> from
                else -> from.plusDays(n)
            }
        }
        // with(MONDAY) moves within the ISO week, Monday to Sunday, so this is the Monday of the
        // following week. From a Wednesday that is five days later; from a Sunday it is the next
        // day.
        if ("next week" in tail) return from.plusWeeks(1).with(DayOfWeek.MONDAY)
        if ("end of week" in tail || "end of the week" in tail || "this week" in tail) {
            val friday = from.with(DayOfWeek.FRIDAY)
            // From a Saturday or Sunday, that week's Friday has passed, so the Friday six or five
            // days later is used.
            return if (friday.isBefore(from)) friday.plusWeeks(1) else friday
        }
        if ("end of month" in tail || "end of the month" in tail) {
            return from.withDayOfMonth(from.lengthOfMonth())
        }
        // Weekdays are tried in Monday-to-Sunday order, not in text order, so "Tuesday or Monday"
        // resolves to Monday.
        val wd = WEEKDAYS.entries.firstOrNull { it.key in tail }
        if (wd != null) {
            // Always strictly after the sent day: "by Friday" written on a Friday means seven days
            // later.
            var d = from.plusDays(1)
            while (d.dayOfWeek != wd.value) d = d.plusDays(1)
            return d
        }
        // Accepts day-month-name, month-name-day with an optional year, and numeric day/month
        // forms. Trailing separators are trimmed before parsing.
        val raw = Regex(
            "\\d{1,2}[ /.-]+[a-z]{3,9}[ /.-]*(\\d{2,4})?|[a-z]{3,9}\\s+\\d{1,2}(,\\s*\\d{4})?" +
                "|\\d{1,2}/\\d{1,2}(/\\d{2,4})?",
        ).find(tail)?.value?.trim()?.trimEnd('.', '/', '-', ' ') ?: return null
        // Text with no four-digit year gets the sent day's year appended.
        val withYear = if (Regex("\\d{4}").containsMatchIn(raw)) raw else "$raw ${from.year}"
        val parsed = CalendarStore.looseDate(withYear) ?: return null
        // A date more than a day before the sent day is taken as next year's. "5 Jan" written in
        // late December therefore lands in January of the following year.
        return if (parsed.isBefore(from.minusDays(1))) parsed.plusYears(1) else parsed
    }

    /**
     * Maps lowercase English weekday names to DayOfWeek. The map keeps the entries' Monday-first
     * order, which the lookup in dueDate relies on.
     */
    private val WEEKDAYS = DayOfWeek.entries.associateBy {
        it.getDisplayName(TextStyle.FULL, Locale.ENGLISH).lowercase()
    }

    /**
     * What people commit TO YOU — and what they ask OF you, with a time.
     * The other half of the follow-up machine: read from incoming mail,
     * not only your own.
     */
    data class Commitment(
        val kind: Kind, val what: String, val by: LocalDate?, val hour: Int?,
        val sentence: String,
    )

    /**
     * Cuts the text at a signature separator, the first quoted line, or an original-message
     * marker. This keeps quoted earlier mail from being read as a new ask or promise.
     */
    fun incoming(text: String, receivedOn: LocalDate): List<Commitment> {
        // Own words later in the thread are not a second ask.
        val body = text.substringBefore("\n-- \n")
            .substringBefore("\n> ").substringBefore("-----Original Message-----")
        val theirs = promises(body, receivedOn).map {
            Commitment(Kind.THEY_PROMISED, it.what, it.by, null, it.sentence)
        }
        val asked = ASK.findAll(body).map { m ->
            val tail = m.groupValues[2].lowercase()
            // 24-hour times use group 1. Otherwise the hour is h mod 12, plus 12 for pm, so 3pm
            // gives 15 and 12am gives 0.
            val hour = TIME.find(tail)?.let {
                if (it.groupValues[1].isNotEmpty()) it.groupValues[1].toInt()
                else it.groupValues[3].toInt() % 12 +
                    if (it.groupValues[4].lowercase() == "pm") 12 else 0
            }
            // A time without a recognisable date means the day of receipt.
            val by = dueDate(" $tail", receivedOn) ?: if (hour != null) receivedOn else null
            Commitment(Kind.ASKED_OF_YOU, m.groupValues[1].trim().trimEnd(','), by, hour, m.value.trim())
        }.toList()
        /**
         * Asks come first, so they survive a clash under the cap of ten. Commitments with no date
         * are dropped.
         */
        return (asked + theirs).filter { it.by != null }.distinctBy { it.kind to it.what.lowercase() }.take(10)
    }

    /**
     * Commitments found in incoming mail ("they promised", "please do X by …"),
     * excluding everything already answered later in the same conversation.
     */
    fun commitments(
        all: List<Pair<MessageSummary, String>>,
        now: Long,
        isOurs: (MessageSummary) -> Boolean,
        conversation: (MessageSummary) -> String,
        zone: ZoneId = ZoneId.systemDefault(),
        days: Int = 30,
    ): List<Item> {
        // Only non-bulk messages within the last `days` days are scanned.
        val recent = all.filter { (m, _) -> m.date >= now - days * DAY && !m.bulk }
        val byConv = recent.groupBy { conversation(it.first) }
        return recent.flatMap { (m, body) ->
            if (isOurs(m)) return@flatMap emptyList<Item>()
            val received = Instant.ofEpochMilli(m.date).atZone(zone).toLocalDate()
            // Adding ".\n" after the subject closes it as its own sentence, so the patterns can
            // match the subject on its own.
            incoming("${m.subject}.\n$body", received).mapNotNull { c ->
                val later = byConv[conversation(m)].orEmpty().map { it.first }.filter { it.date > m.date }
                // An ask counts as answered if the user sent anything later in the conversation.
                // Their promise counts as answered if the same sender wrote again later, with
                // addresses compared case-insensitively.
                val answered = if (c.kind == Kind.ASKED_OF_YOU) {
                    later.any { isOurs(it) }
                } else {
                    later.any { !isOurs(it) && it.fromAddress.equals(m.fromAddress, ignoreCase = true) }
                }
                if (answered) return@mapNotNull null
                // No hour given = end of the working day (17:00 for asks, 23:00 otherwise), not midnight.
                val due = c.by!!.atStartOfDay(zone).toInstant().toEpochMilli() +
                    (c.hour ?: if (c.kind == Kind.ASKED_OF_YOU) 17 else 23) * 3_600_000L
                // Anything due more than two days from now is left out of this list.
                if (due > now + 2 * DAY) return@mapNotNull null  // far out = a task, not an act-now item
                // days is whole days overdue, truncated, and zero while not yet due.
                Item(c.kind, c.what.replaceFirstChar { it.uppercase() } + " (${m.subject.take(60)})",
                    m.fromAddress.ifEmpty { m.from }, due, ((now - due) / DAY).toInt().coerceAtLeast(0),
                    messageId = m.messageId, accountId = m.accountId)
            }
        }.distinctBy { it.kind to it.title }
    }

    /**
     * Unlike PROMISE, the deadline word here is required. A request with no "by …"-style phrase
     * never matches, and group 2 keeps up to 40 characters after that word.
     */
    private val ASK = Regex(
        "(?i)\\b(?:please|pls|kindly|request you to|requesting you to|can you|" +
            "could you|we need you to|you are requested to)\\s+" +
            "((?:confirm|advise|revert|send|provide|share|submit|arrange|approve|sign|" +
            "reply|respond|update|nominate|issue|return|pay|release)[^.!?\\n]{0,100}?)" +
            "\\s+(?:by|before|latest by|not later than|no later than|nlt|within)\\s+([^.!?\\n]{1,40})",
    )

    /**
     * The first form matches 24-hour times such as 1530 or 15:30, where the minutes are matched
     * but not used. A four-digit token starting 202 is skipped unless a time suffix follows it.
     * The second form matches 1–12 followed by am or pm.
     */
    private val TIME = Regex("(?i)\\b(?!202\\d\\b(?!\\s*(?:hrs|h|lt|utc|gmt)\\b))([01]?\\d|2[0-3])[:.]?([0-5]\\d)\\s*(?:hrs|h|lt|utc|gmt)?\\b|\\b(1[0-2]|0?[1-9])\\s*(am|pm)\\b")

    /**
     * The order of the constants has no effect on sorting; ranking comes from Item.urgency.
     */
    enum class Kind(val label: String) {
        YOU_OWE_REPLY("You owe a reply"),
        NO_ANSWER_YET("No answer yet"),
        REFERENCE_OPEN("Reference waiting"),
        ACK_OVERDUE("Acknowledgement overdue"),
        TASK_DUE("Task due"),
        PROMISE("You promised"),
        THEY_PROMISED("They promised"),
        ASKED_OF_YOU("Asked of you by a time"),
        DESK_OVERDUE("Shared desk overdue"),
        LAYTIME("Laytime"),
        ETA_MOVED("ETA moved"),
        CERTIFICATE("Certificate renewal"),
    }

    /**
     * due is epoch milliseconds; days is whole days overdue.
     */
    data class Item(
        val kind: Kind,
        val title: String,
        val person: String,
        val due: Long,
        val days: Int,
        val ref: String = "",
        val messageId: String = "",
        val accountId: String = "",
        val taskId: String = "",
    ) {
        // Weight by kind (acks, asks, desk, laytime, ETA > promises, owed replies > the rest),
        // then by days overdue, capped at 99.
        val urgency: Int
            get() {
                val w = when (kind) {
                    Kind.ACK_OVERDUE, Kind.ASKED_OF_YOU, Kind.DESK_OVERDUE, Kind.LAYTIME, Kind.ETA_MOVED -> 3
                    Kind.PROMISE, Kind.YOU_OWE_REPLY -> 2
                    else -> 1
                }
                // Days are capped at 99, so weight always dominates. An acknowledgement 5 days
                // late scores 305, above a promise 120 days late at 299. Negative counts score as
                // zero.
                return w * 100 + days.coerceIn(0, 99)
            }
    }

    fun collect(
        now: Long,
        mail: List<FollowUp> = emptyList(),
        openReferences: List<Correspondence> = emptyList(),
        expectedReplyDays: Int = 7,
        overdueAcks: List<Pair<AckRequest, List<AckRecipient>>> = emptyList(),
        tasks: List<TaskItem> = emptyList(),
        promises: List<Pair<Promise, String>> = emptyList(),
        zone: ZoneId = ZoneId.systemDefault(),
        incoming: List<Item> = emptyList(),
    ): List<Item> {
        val out = mutableListOf<Item>()
        // Items from commitments are added unchanged.
        out += incoming
        // Each mail follow-up uses the message date as its due time and the day count that
        // FollowUp already carries.
        mail.forEach {
            out += Item(
                if (it.kind == FollowUp.Kind.YOU_OWE_REPLY) Kind.YOU_OWE_REPLY else Kind.NO_ANSWER_YET,
                it.summary.subject, it.person, it.summary.date, it.days,
                messageId = it.summary.messageId, accountId = it.summary.accountId,
            )
        }
        // Only outgoing entries count, and only the latest one per reference. Example: sent 10
        // days ago with 7 expected gives quiet 10, a due time 7 days after sending, and 3 days
        // overdue.
        openReferences.filter { it.direction == Correspondence.Direction.OUT }
            .groupBy { it.ref }.values.map { g -> g.maxBy { it.at } }
            .forEach { c ->
                val quiet = ((now - c.at) / DAY).toInt()
                if (quiet >= expectedReplyDays)
                    out += Item(
                        Kind.REFERENCE_OPEN, c.subject, c.counterpart,
                        c.at + expectedReplyDays * DAY, quiet - expectedReplyDays,
                        ref = c.ref, messageId = c.messageId,
                    )
            }
        // The person field lists each waiting recipient, using the name or, if that is blank, the
        // address.
        overdueAcks.forEach { (ack, waiting) ->
            out += Item(
                Kind.ACK_OVERDUE, ack.subject,
                waiting.joinToString(", ") { it.name.ifEmpty { it.address } },
                ack.due, ((now - ack.due) / DAY).toInt(), ref = ack.ref,
            )
        }
        // Includes open tasks that are overdue or due within the next day. A due value of zero or
        // less means no date and is skipped.
        tasks.filter { !it.done && it.due > 0 && it.due <= now + DAY }.forEach { t ->
            out += Item(
                Kind.TASK_DUE, t.text, "", t.due, ((now - t.due) / DAY).toInt(),
                messageId = t.fromMessageId, taskId = t.id,
            )
        }
        // Promises with no due date are skipped. The rest are due at the start of their day and
        // are listed once that falls within the next day.
        promises.forEach { (p, person) ->
            val by = p.by ?: return@forEach
            val due = by.atStartOfDay(zone).toInstant().toEpochMilli()
            if (due <= now + DAY)
                out += Item(
                    Kind.PROMISE, p.what, person, due,
                    ((now - due) / DAY).toInt(),
                )
        }
        // Highest urgency first, then the earliest due time.
        return out.sortedWith(compareByDescending<Item> { it.urgency }.thenBy { it.due })
    }
}
