package com.dalrerio.mail.core.ai

/**
 * Reads an English question with rules. Handles dates and ranges ("today",
 * "yesterday", "this/last week", "this/last month", "in the last N days",
 * named months and years, "since <day> <month>"), "with attachments", "unread",
 * "starred", "from <someone>", and falls back to plain keywords. What it
 * understood is described in [SearchIntent.reading].
 */
object PlainSearch {
    private const val DAY = 86_400_000L

    fun parse(question: String, now: Long = System.currentTimeMillis()): SearchIntent {
        // Padding with spaces and collapsing whitespace lets every pattern below use a single
        // space as a word boundary on both sides, even for the first and last word.
        val text = " ${question.trim().lowercase().replace(Regex("\\s+"), " ")} "
        var rest = text
        val parts = mutableListOf<String>()
        var since: Long? = null
        var until: Long? = null
        var hasAttachment = false
        var isUnread = false
        var isFlagged = false
        var fromName: String? = null

        // Only the first match of each pattern is used. It is replaced by one space, so
        // neighbouring words stay separate and the consumed words never become keywords. A later
        // date rule overwrites since and until set by an earlier one.
        fun take(re: Regex, action: (MatchResult) -> Unit) {
            val m = re.find(rest) ?: return
            action(m)
            rest = rest.replaceRange(m.range, " ")
        }

        // Day boundaries are UTC midnights, not local ones.
        val today = java.time.Instant.ofEpochMilli(now)
            .atZone(java.time.ZoneOffset.UTC).toLocalDate()
        fun startOf(d: java.time.LocalDate) =
            d.atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli()

        take(Regex(" today ")) {
            since = startOf(today); until = startOf(today.plusDays(1)); parts += "today"
        }
        take(Regex(" yesterday ")) {
            since = startOf(today.minusDays(1)); until = startOf(today); parts += "yesterday"
        }
        take(Regex(" this week ")) {
            since = startOf(today.with(java.time.DayOfWeek.MONDAY))
            until = startOf(today.plusDays(1)); parts += "this week"
        }
        take(Regex(" last week ")) {
            val monday = today.with(java.time.DayOfWeek.MONDAY).minusWeeks(1)
            since = startOf(monday); until = startOf(monday.plusWeeks(1)); parts += "last week"
        }
        take(Regex(" this month ")) {
            since = startOf(today.withDayOfMonth(1))
            until = startOf(today.plusDays(1)); parts += "this month"
        }
        take(Regex(" last month ")) {
            val first = today.withDayOfMonth(1).minusMonths(1)
            since = startOf(first); until = startOf(first.plusMonths(1)); parts += "last month"
        }
        // Today is included: "last 7 days" spans eight calendar days, from seven days ago up to
        // the start of tomorrow.
        take(Regex(" (?:in the )?last (\\d{1,3}) days? ")) {
            val n = it.groupValues[1].toLong()
            since = startOf(today.minusDays(n)); until = startOf(today.plusDays(1))
            parts += "last $n days"
        }
        take(Regex(" in (january|february|march|april|may|june|july|august|september|october|november|december)(?: (\\d{4}))? ")) {
            val month = java.time.Month.valueOf(it.groupValues[1].uppercase())
            val year = it.groupValues[2].toIntOrNull()
                ?: if (month.value <= today.monthValue) today.year else today.year - 1
            val first = java.time.LocalDate.of(year, month, 1)
            since = startOf(first); until = startOf(first.plusMonths(1))
            parts += "in ${month.getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.ENGLISH)} $year"
        }
        take(Regex(" since (\\d{1,2}) (${DateFinder.MONTH}) ")) {
            val month = java.time.Month.entries.first { m -> m.name.startsWith(it.groupValues[2].uppercase()) }
            // An impossible day such as "since 31 feb" makes LocalDate.of throw DateTimeException;
            // the words are then consumed without setting a date.
            var date = try {
                java.time.LocalDate.of(today.year, month, it.groupValues[1].toInt())
            } catch (e: java.time.DateTimeException) {
                return@take
            }
            if (date.isAfter(today)) date = date.minusYears(1)
            since = startOf(date); parts += "since ${date.dayOfMonth} ${month.getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale.ENGLISH)}"
        }
        take(Regex(" with (?:an? |the )?(attachment|attachments|file|files|pdf|pdfs|document|documents|invoice attached) ")) {
            hasAttachment = true; parts += "with files"
        }
        take(Regex(" (unread|not read|new) ")) { isUnread = true; parts += "unread" }
        take(Regex(" (flagged|starred|important) ")) { isFlagged = true; parts += "flagged" }
        // The date and flag words are already removed by this point. The lazy name stops before
        // the first listed word or the end. Every trailing "s" is stripped, so "from the banks"
        // gives "bank".
        take(Regex(" from (?:the |our |my )?([a-z0-9@._&' -]{2,40}?)(?= (?:about|regarding|on|last|this|in|since|with|that|which|$)| $)")) {
            fromName = it.groupValues[1].trim().trimEnd('.').trimEnd('s').takeIf { n -> n.isNotBlank() }
            fromName?.let { n -> parts += "from \"$n\"" }
        }

        // Whatever remains, minus filler, is the subject.
        val keywords = rest.split(' ')
            .map { it.trim(',', '.', '?', '!', '"', '\'') }
            .filter { it.length > 1 && it !in STOP }
        if (keywords.isNotEmpty()) parts += "about " + keywords.joinToString(" ")

        return SearchIntent(
            words = keywords,
            from = fromName,
            since = since,
            until = until,
            withFiles = hasAttachment,
            unreadOnly = isUnread,
            flaggedOnly = isFlagged,
            reading = parts.joinToString(" · "),
        )
    }

    private val STOP = setOf(
        "the", "a", "an", "about", "mail", "mails", "email", "emails", "message",
        "messages", "find", "show", "me", "all", "any", "that", "which", "with",
        "of", "to", "for", "in", "on", "and", "please", "regarding", "re",
        "i", "got", "received", "sent", "my",
    )
}
