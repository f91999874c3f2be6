package com.dalrerio.mail.core.ai

/**
 * A tone check. Reviews a draft and says, in plain sentences, what sounds off: too abrupt, too
 * long, a stiff phrase, capitals that read as shouting.
 *
 * The checks are fixed rules. Nothing here resends, posts, or rewrites on its own; each tip is a
 * suggestion with its reason attached.
 */
object ToneCheck {

    /**
     * @param title  short name for the observation
     * @param detail the sentence the user actually reads
     * @param fix    how to fix it, when there is a clear fix. A suggestion, never applied.
     */
    data class Tip(val title: String, val detail: String, val fix: String? = null)

    /**
     * Map order is kept, so when several phrases appear, only the first listed one is reported.
     * The match is a case-insensitive substring, not a whole word. An empty replacement means the
     * phrase should be deleted.
     */
    private val STIFF = mapOf(
        "please be informed that" to "",
        "kindly be informed that" to "",
        "please find attached" to "Attached is",
        "as per" to "as in",
        "at the earliest" to "by [date]",
        "revert back" to "reply",
        "do the needful" to "please [say exactly what]",
        "the same" to "it",
        "prior to" to "before",
        "in order to" to "to",
    )

    // Whole words of five or more capital letters.
    private val SHOUT = Regex("\\b[A-Z]{5,}\\b")
    private val HEDGE = Regex(
        "(?i)\\b(just|kind of|sort of|i think maybe|perhaps possibly|it seems that maybe)\\b",
    )

    /** Checks a draft. Returns observations in a fixed order; empty means nothing
     *  was found, not that the text is good. */
    fun rules(text: String): List<Tip> {
        val tips = ArrayList<Tip>()
        val body = text.trim()
        /**
         * A blank draft gets no tips, not even the greeting or sign-off ones.
         */
        if (body.isEmpty()) return tips

        /**
         * A piece ends after . ! or ? followed by whitespace, or at any newline, so a hard line
         * break splits a sentence. Blank pieces are dropped.
         */
        val sentences = body.split(Regex("(?<=[.!?])\\s+|\\n+")).filter { it.isNotBlank() }

        // Long sentences: more than forty words in one sentence.
        sentences.firstOrNull { it.split(Regex("\\s+")).size > 40 }?.let { s ->
            tips.add(Tip("A very long sentence",
                "\"${s.take(60)}\u2026\" has over 40 words. Split it."))
        }

        // Shouting. Whole words in capitals, unless they are real abbreviations.
        val abbrev = setOf("IMO", "ETA", "ETD", "ETB", "USD", "EUR", "INR", "GBP", "PSC", "ISM",
            "ISPS", "MLC", "SIRE", "OFAC", "SWIFT", "IBAN", "FYI", "ASAP")
        /**
         * This counts occurrences, not distinct words, so one shouted word used twice is enough to
         * trigger the tip.
         */
        val shouted = SHOUT.findAll(body).map { it.value }.filter { it !in abbrev }.count()
        if (shouted >= 2) tips.add(Tip("Capitals read as shouting",
            "Several words are in capitals. Use normal case; bold the key point if you must."))

        // Too many exclamation marks.
        if (body.count { it == '!' } >= 2)
            tips.add(Tip("Exclamation marks", "More than one exclamation mark reads as pressure. One is plenty."))

        // No greeting on the first non-blank line.
        val greeting = Regex("(?i)^(dear|hi|hello|good (morning|afternoon|evening)|capt|captain|sir|madam|team)\\b")
        val firstLine = body.lines().firstOrNull { it.isNotBlank() }.orEmpty()
        if (!greeting.containsMatchIn(firstLine))
            tips.add(Tip("No greeting", "Start with the reader's name or title."))

        // Sign-off, looked for in the last 200 characters.
        val closing = Regex("(?i)\\b(regards|best|thanks|thank you|sincerely|respectfully|brgds|b/rgds)\\b")
        /**
         * For a draft under 200 characters the whole text is searched, so a "thanks" in the
         * opening line also counts as a sign-off.
         */
        if (!closing.containsMatchIn(body.takeLast(200)))
            tips.add(Tip("No sign-off", "End with your name and role."))

        // Stiff office phrases.
        STIFF.entries.firstOrNull { body.contains(it.key, true) }?.let { (phrase, repl) ->
            tips.add(Tip("Stiff phrase", "\"$phrase\" is old office language.",
                fix = if (repl.isEmpty()) "Delete it and say the fact directly." else "Say \"$repl\"."))
        }

        // Hedging words.
        HEDGE.find(body)?.let {
            // Only the first hedge found is reported.
            tips.add(Tip("Hedging",
                "\"${it.value}\" weakens the point. Say it plainly, or give the reason for the doubt."))
        }

        // ASAP without a date.
        if (Regex("(?i)\\basap\\b").containsMatchIn(body))
            /**
             * ASAP is exempt from the capitals check but still gets this tip.
             */
            tips.add(Tip("\"ASAP\" has no date",
                "Give a date and time; \"ASAP\" means different things to different people."))

        // A single block: more than twelve sentences with no blank line between paragraphs.
        if (sentences.size > 12 && !body.contains("\n\n"))
            tips.add(Tip("One long block", "Break the text into short paragraphs, one point each."))

        return tips
    }
}
