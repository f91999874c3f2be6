package com.dalrerio.mail.core.organise

import kotlin.math.abs

/**
 * Match what was quoted against what was charged.
 *
 * The quote says 150 for customs clearance: the invoice says 190. It also never quoted storage,
 * and charged a new 50 for documents. [compare] lines the two up, works out what moved and by how
 * much, flags anything priced over the quote, and drafts the query to send before anyone pays.
 *
 * Pure text. The figures are extracted, not inferred.
 */
object QuoteCheck {

    /** One charge as priced, whatever produced it. */
    data class Line(val description: String, val amount: Double, val raw: String)

    /** How the two documents treat one charge. */
    enum class State(val label: String) {
        SAME("Same"),
        HIGHER("Higher"),
        LOWER("Lower"),
        NEW("New charge"),
        DROPPED("Not invoiced"),
    }

    data class Row(
        val description: String,
        val quoted: Double?,
        val invoiced: Double?,
        val state: State,
    ) {
        /**
         * A missing side counts as zero, so a new 50 shows +50 and a dropped line shows the
         * negated quote.
         */
        val difference: Double get() = (invoiced ?: 0.0) - (quoted ?: 0.0)
        /**
         * Null when either side is missing or the quote is zero, so no division by zero. Quoted
         * 150, invoiced 190 gives about 26.7.
         */
        val percent: Double? get() = if (quoted == null || quoted == 0.0 || invoiced == null) null
        else (invoiced - quoted) / quoted * 100
    }

    data class Result(
        val rows: List<Row>,
        val quotedTotal: Double,
        val invoicedTotal: Double,
        val currency: String,
        /** The lines to send back asking about. */
        val flagged: List<Row>,
    ) {
        val difference: Double get() = invoicedTotal - quotedTotal
        /**
         * A zero quoted total reports 0 percent rather than dividing by zero.
         */
        val percent: Double get() = if (quotedTotal == 0.0) 0.0 else difference / quotedTotal * 100
    }

    // An amount is a number with comma thousands separators, space-separated thousands with
    // decimals ("1 250.50"), two decimals, or at least two digits, optionally after a currency code
    // or sign; "450 450" is two amounts. Numbers glued to words or following '.', '#', '/' or '-'
    // are left out, as are numbers followed by a word character or '%'.
    private val AMOUNT = Regex(
        """(?<![\w.#/-])(?:[A-Z]{3}\s?|[$€£₹]\s?)?(\d{1,3}(?:,\d{3})+(?:\.\d{1,2})?|\d{1,3}(?: \d{3})+\.\d{1,2}|\d+\.\d{1,2}|\d{2,})(?![\w%])"""
    )
    private val CURRENCY = Regex("""\b(USD|EUR|GBP|INR|AED|SGD|JPY|CNY|NOK|DKK)\b|[$€£₹]""")
    private val TOTAL = Regex("(?i)\\b(sub-?total|grand total|total|net amount|amount due|balance due|vat|gst|tax|advance|less|paid)\\b")
    private val HEADING = Regex("(?i)\\b(quot(e|ation)|proforma|pda|fda|invoice|estimate|dated|date|ref\\.?|no\\.)\\b")

    /** Noise words dropped before two charges are compared, so they meet on the words that are
     *  actually about the charge. Broad, not universal: a miss here costs a pairing, not a figure. */
    private val STOP = setOf(
        "the", "and", "of", "for", "to", "at", "per", "as", "a", "an", "in", "on", "by", "with",
        "charges", "charge", "fee", "fees", "usd", "eur", "inr", "aed", "sgd", "lumpsum", "lump",
        "sum", "est", "estimated",
    )

    private fun words(s: String) = s.lowercase().split(Regex("[^a-z0-9]+"))
        .filter { it.length > 1 && it !in STOP }.toSet()

    /** Shared meaningful words as a share of all the meaningful words on either side. */
    private fun similarity(a: String, b: String): Double {
        val wa = words(a); val wb = words(b)
        // A side with no meaningful words scores 0, so that line can never pair and ends up NEW or
        // DROPPED.
        if (wa.isEmpty() || wb.isEmpty()) return 0.0
        return wa.intersect(wb).size.toDouble() / wa.union(wb).size
    }

    fun currency(text: String): String {
        // The first code or sign in the text decides the currency.
        val hit = CURRENCY.find(text)?.value ?: return ""
        return when (hit) { "$" -> "USD"; "€" -> "EUR"; "£" -> "GBP"; "₹" -> "INR"; else -> hit }
    }

    /**
     * Read a quote or invoice as charge-like lines: text, then one or more amounts, the last being
     * the charge itself. Totals and tax are left out by design so they are not compared with the
     * charges beside them.
     */
    fun lines(text: String): List<Line> = text.lines().mapNotNull { rawLine ->
        val line = rawLine.trim()
        if (line.length < 4 || TOTAL.containsMatchIn(line)) return@mapNotNull null
        // Quote headers carry dates, reference numbers and version marks, not charges. A header is
        // only skipped when nothing on it reads like a price.
        if (HEADING.containsMatchIn(line) && !Regex("""\d[.,]\d{2}\b|\d,\d{3}""").containsMatchIn(line)) {
            return@mapNotNull null
        }
        val matches = AMOUNT.findAll(line).toList()
        val amountMatch = matches.lastOrNull() ?: return@mapNotNull null
        // The description stops at the first amount while the charge is the last one. "Storage 2
        // days 10.00 20.00" gives "Storage 2 days" and 20.00, since a single digit is not an
        // amount.
        val description = line.substring(0, matches.first().range.first)
            .replace(Regex("^[\\d.)\\-\\s]+"), "")   // leading numbering or a line number
            .replace(Regex("[:|\\t]+"), " ")
            .trim()
        if (description.count { it.isLetter() } < 3) return@mapNotNull null
        // Comma and space separators are removed, so "1 250.50" reads as 1250.50.
        val amount = amountMatch.groupValues[1].replace(",", "").replace(" ", "").toDoubleOrNull()
            ?: return@mapNotNull null
        // A lone figure between 1900 and 2100 with no decimal point, on a line that mentions a
        // date or year, is a year, not a charge.
        if (amount in 1900.0..2100.0 && !amountMatch.value.contains('.') &&
            matches.size == 1 && Regex("""(?i)\b(date|dated|year)\b""").containsMatchIn(line)) {
            return@mapNotNull null
        }
        Line(description, amount, line)
    }

    /**
     * Compare an invoice with the quote it was meant to follow.
     * [tolerancePercent] is how far above the quote a charge may run before it is flagged.
     */
    fun compare(quote: String, invoice: String, tolerancePercent: Double = 5.0): Result {
        val q = lines(quote)
        val inv = lines(invoice)

        val rows = mutableListOf<Row>()
        // Each quoted line pairs at most once. A repeated invoice charge beyond the first becomes
        // NEW.
        val usedQ = mutableSetOf<Int>()

        for (i in inv) {
            // Pair the invoice charge with the closest unused quoted charge.
            val best = q.withIndex()
                .filter { it.index !in usedQ }
                .maxByOrNull { similarity(it.value.description, i.description) }
            // Pairing is greedy in invoice order, so an earlier invoice line can take a quote line
            // a later one fits better. Ties go to the earlier quote line. "customs clearance fee"
            // against "customs clearance" scores 1.0, because "fee" is a stop word. "customs"
            // against "customs clearance" scores 0.5.
            if (best != null && similarity(best.value.description, i.description) >= 0.4) {
                usedQ += best.index
                val state = when {
                    // Half a cent absorbs floating point error from parsing and summing.
                    abs(i.amount - best.value.amount) < 0.005 -> State.SAME
                    i.amount > best.value.amount -> State.HIGHER
                    else -> State.LOWER
                }
                rows += Row(i.description, best.value.amount, i.amount, state)
            } else {
                // Charged but never quoted.
                rows += Row(i.description, null, i.amount, State.NEW)
            }
        }
        // Quoted but never invoiced.
        q.withIndex().filter { it.index !in usedQ }.forEach {
            rows += Row(it.value.description, it.value.amount, null, State.DROPPED)
        }

        // NEW lines are always flagged. HIGHER lines are flagged only above the tolerance, with a
        // null percent counting as 100. At 5, a 150 to 157 rise (about 4.7) passes and 150 to 190
        // is flagged. LOWER, SAME and DROPPED lines never are.
        val flagged = rows.filter { r ->
            r.state == State.NEW || (r.state == State.HIGHER && (r.percent ?: 100.0) > tolerancePercent)
        }

        // Totals are sums of the parsed lines. Printed total and tax lines are never among them.
        val qTotal = q.sumOf { it.amount }
        val iTotal = inv.sumOf { it.amount }
        return Result(
            rows = rows,
            quotedTotal = qTotal,
            invoicedTotal = iTotal,
            currency = currency(invoice).ifEmpty { currency(quote) },
            flagged = flagged,
        )
    }

    /**
     * Grouping and decimal marks follow the default locale.
     */
    private fun money(v: Double?): String = v?.let { "%,.2f".format(it) } ?: "-"

    /** The query email to send before paying. */
    fun queryText(r: Result): String {
        val body = r.flagged.joinToString("\n") { row ->
            "- ${row.description}: quoted ${money(row.quoted)}, invoiced ${money(row.invoiced)} (${row.state.label})"
        }
        return "Dear Sirs,\n\nBefore we settle your invoice, please explain these lines against the agreed quote:\n\n$body\n\nRegards"
    }

    /** The plain report for holding or for sharing. */
    fun report(r: Result, quote: String, invoice: String): String = buildString {
        appendLine("Invoice against quote")
        appendLine("Quote: $quote")
        appendLine("Invoice: $invoice")
        appendLine("Quoted ${r.currency} ${money(r.quotedTotal)}, invoiced ${money(r.invoicedTotal)}, " +
            "difference ${if (r.difference >= 0) "+" else ""}${money(r.difference)} " +
            "(${"%.1f".format(r.percent)}%)")
        appendLine(if (r.flagged.isEmpty()) "Every line matches the quote or is within the tolerance."
        else "${r.flagged.size} line(s) to query before paying.")
        appendLine()
        r.rows.forEach { row ->
            val flag = if (row in r.flagged) "!" else " "
            appendLine("$flag ${row.description}: quoted ${money(row.quoted)}, invoiced ${money(row.invoiced)} (${row.state.label})")
        }
    }.trimEnd()

    /** Whether a piece of text reads like a priced document worth reconciling at all. */
    fun mayBePriced(subject: String, text: String, hasFiles: Boolean): Boolean {
        // Invoice wording in the subject or the first 1500 characters, or any attachment, is
        // enough. Otherwise at least two charge lines must appear in the first 6000 characters.
        if (INVOICE_WORDS.containsMatchIn(subject)) return true
        if (INVOICE_WORDS.containsMatchIn(text.take(1500))) return true
        if (hasFiles) return true
        return lines(text.take(6000)).size >= 2
    }

    val INVOICE_WORDS = Regex("(?i)\\b(invoice|fda|final (disbursement|account)|bill|debit note)\\b")
    val QUOTE_WORDS = Regex("(?i)\\b(quot(e|ation)|proforma|pro-forma|pda|estimate|offer|rfq reply)\\b")
}
