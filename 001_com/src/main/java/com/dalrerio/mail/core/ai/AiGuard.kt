package com.dalrerio.mail.core.ai

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Pure logic behind the AI screens: secret masking, cost preview, amount totals and citation
 * splitting. No Android, no coroutines, no network.
 *
 *  1. [mask] replaces secret-shaped spans with labelled placeholders; [preview] reports the character
 *     count, estimated tokens and an upper-bound cost.
 *  2. Worst-case cost and actual cost are computed from the same [PRICES].
 *  3. [totals] parses amounts and sums them per currency on the client.
 */
object AiGuard {

    // ── Secret masking ──────────────────────────────────────────────────────────────────────────────

    data class Masked(val text: String, val count: Int, val kinds: Map<String, Int>) {
        /** Human note for the preview/chat UI: "Masked before sending: 2 card numbers". */
        val note: String get() = if (count == 0) "" else
            "Masked before sending: " + kinds.entries.joinToString(", ") { "${it.value} ${it.key}" }
    }

    // Ordered masking rules. Each replaces a class of high-risk string with a labelled placeholder.
    private val RULES: List<Pair<String, Regex>> = listOf(
        // IBAN: 2-letter country, 2 check digits, then groups of four alphanumerics.
        "IBAN" to Regex("""\b[A-Z]{2}\d{2}(?:[ -]?[A-Z0-9]{4}){2,7}(?:[ -]?[A-Z0-9]{1,4})?\b"""),
        // Payment card numbers: 13-19 digits with optional separators. Not Luhn-validated, so other
        // numbers of the same shape are masked too.
        "card number" to Regex("""\b\d(?:[ -]?\d){12,18}\b"""),
        // Password / OTP / PIN disclosures.
        "password" to Regex("""(?i)\b(password|passwd|passphrase|pin|otp|one-time code|verification code)\b(\s*(?:is\s*[:=]?|:|=)\s*)(\S+)"""),
        // Crew identity documents: keyword, optional "no."/"number"/"#"/":", then an ID-shaped token
        // (upper case and digits, at least one digit), so "passport copies" stays as written.
        "crew ID number" to Regex("""(?i)\b(passport|seaman'?s? book|seamans book|cdc|cdc no|discharge book|visa|aadhaar|pan)\b(\s*(?:(?:no\.?|number)\s*[:#]?|#|:)?\s*)((?-i:(?=[A-Z -]*\d)[A-Z0-9][A-Z0-9 -]{5,20}[A-Z0-9]))"""),
        // Date of birth.
        "date of birth" to Regex("""(?i)\b(date of birth|dob|born)\b(\s*(?::|on)?\s*)(\d{1,2}[./ -]\d{1,2}[./ -]\d{2,4}|\d{4}-\d{2}-\d{2})"""),
        // Bank account / sort code / SWIFT-BIC / routing numbers given in plain English; the token is upper
        // case (a BIC may have no digit), so "the swift reply from the agent" stays as written.
        "account number" to Regex("""(?i)\b(account (?:no\.?|number)|a/c(?: no\.?)?|swift|bic|ifsc|routing(?: number)?|sort code)\b(\s*(?:is\s*[:=]?|:|=)?\s*)((?-i:[A-Z0-9][A-Z0-9 -]{4,30}[A-Z0-9]))"""),
    )

    /**
     * Replace secret-shaped spans with `[kind masked]` placeholders. Rules run in the fixed order of
     * [RULES]. For rules with a keyword, the keyword and its separator are kept and only the secret is
     * replaced; for the others the whole match is replaced.
     */
    fun mask(text: String): Masked {
        var out = text
        var total = 0
        val kinds = LinkedHashMap<String, Int>()
        for ((kind, re) in RULES) {
            var n = 0
            // Rules run in sequence on the already-masked text, so order matters. IBAN runs before
            // card number so that an IBAN's digit run is not masked as a card. Keyword rules have
            // three groups, so groupValues has at least 4 entries and groups 1 and 2 are kept.
            // IBAN and card rules have no groups and are replaced whole.
            out = re.replace(out) { m ->
                n++
                // Preserve any leading keyword ("password is ", "DOB: ") so context survives.
                val prefix = if (m.groupValues.size >= 4) m.groupValues[1] + m.groupValues[2] else ""
                "$prefix[$kind masked]"
            }
            // Only kinds that matched are recorded. The LinkedHashMap keeps them in RULES order,
            // and that is the order the note lists them in.
            if (n > 0) { kinds[kind] = n; total += n }
        }
        return Masked(out, total, kinds)
    }

    // ── Cost preview (pure) ─────────────────────────────────────────────────────────────────────────

    /** Per-million-token USD prices; [preview] and [cost] both read them from [PRICES]. */
    data class Price(val inputPerMTok: Double, val outputPerMTok: Double, val cacheReadPerMTok: Double)

    val PRICES: Map<AiModel, Price> = mapOf(
        AiModel.FAST to Price(0.10, 0.50, 0.010),
        AiModel.BETTER to Price(2.00, 10.00, 0.200),
    )

    data class Preview(
        val model: AiModel,
        /** Character count of the prompt. */
        val chars: Int,
        /** Token estimate for the prompt at ~3.5 characters per token. */
        val inputTokens: Long,
        /** The output cap; the worst-case cost assumes the model writes up to it. */
        val maxOutputTokens: Long,
        /** Worst-case cost in USD. */
        val worstCostUsd: Double,
        val masked: Masked,
    ) {
        /** One-line disclosure of size, model and worst-case cost. */
        val text: String get() =
            "Sends ${size(chars)} characters (about ${tokens(inputTokens)} tokens) to ${model.label.substringBefore(" (")}; " +
            "at most about ${usd(worstCostUsd)}." + (if (masked.count > 0) " ${masked.note}." else "")
    }

    /** Estimate of about 3.5 characters per token, plus one. */
    fun tokens(chars: Int): Long = (chars / 3.5).toLong() + 1

    fun preview(model: AiModel, promptChars: Int, maxOutputTokens: Long,
                masked: Masked = Masked("", 0, emptyMap())): Preview {
        // getValue throws NoSuchElementException for a model with no entry in PRICES.
        val p = PRICES.getValue(model)
        // An Int argument picks the public estimator, not the private Long formatter. An empty
        // prompt still counts as 1 token.
        val input = tokens(promptChars)
        // Example on FAST: 3,500 chars gives 1,001 input tokens. With a 1,000-token cap,
        // (1,001×0.10 + 1,000×0.50) / 1,000,000 = 0.0006001, which usd shows as "$0.001".
        val worst = (input * p.inputPerMTok + maxOutputTokens * p.outputPerMTok) / 1_000_000
        return Preview(model, promptChars, input, maxOutputTokens, worst, masked)
    }

    /** Actual cost from real usage, with cache reads priced separately. */
    fun cost(model: AiModel, input: Long, output: Long, cacheRead: Long = 0): Double {
        val p = PRICES.getValue(model)
        // Cache reads are counted inside input, so they are removed from the input price and
        // charged at the cache rate. The floor at zero stops a negative input term when cacheRead
        // exceeds input. Example on BETTER: input 1,000,000, cacheRead 400,000, output 0 gives
        // 600,000×2.00 + 400,000×0.20 = 1.28 USD after dividing by a million.
        return ((input - cacheRead).coerceAtLeast(0) * p.inputPerMTok +
            cacheRead * p.cacheReadPerMTok + output * p.outputPerMTok) / 1_000_000
    }

    /** 3-decimal dollars for tiny amounts, 2-decimal otherwise. */
    fun usd(v: Double): String =
        if (v < 0.0005) "$0.00"
        else if (v < 0.01) "$" + BigDecimal(v).setScale(3, RoundingMode.HALF_UP).toPlainString()
        else "$" + BigDecimal(v).setScale(2, RoundingMode.HALF_UP).toPlainString()

    /**
     * For example, 1234 becomes "1.2k". The decimal separator follows the default locale.
     */
    private fun size(n: Int) = if (n >= 1000) "%.1fk".format(n / 1000.0) else n.toString()
    private fun tokens(n: Long) = if (n >= 1000) "%,d".format(n) else "$n"

    // ── "Totals on screen" — client-side arithmetic over sources ────────────────────────────────────

    /** One monetary amount found in a mail body, e.g. ("AED", 1700.00). */
    data class Amount(val currency: String, val value: BigDecimal, val asWritten: String)

    /** A dot followed by exactly three digits groups thousands, as in "1.700"; the attachment check reads amounts the same way. */
    internal val GROUPING_DOT = Regex("""\.(?=\d{3}(?!\d))""")

    private val AMOUNT = Regex(
        // Symbol before number:  $1,234.50   EUR 99   Rs. 4200
        """(?i)(?<![A-Za-z])(USD|US\$|\$|EUR|€|GBP|£|INR|₹|Rs\.?|SGD|AED|JPY|¥)\s?(\d{1,3}(?:[,.]\d{3})*(?:\.\d{1,2})?|\d+(?:\.\d{1,2})?)\b|""" +
        // Number before symbol:  1,700 AED   99.00 USD
        """\b(\d{1,3}(?:[,.]\d{3})*(?:\.\d{1,2})?|\d+(?:\.\d{1,2})?)\s?(USD|EUR|GBP|INR|SGD|AED|JPY)\b"""
    )

    /** Extract every monetary amount a body mentions. Best-effort. */
    fun amounts(text: String): List<Amount> = AMOUNT.findAll(text).mapNotNull { m ->
        val (cur, num) = if (m.groupValues[1].isNotEmpty())
            /**
             * A non-empty group 1 means the symbol-first branch matched. Otherwise the
             * number-first branch matched, with the number in group 3 and the code in group 4.
             */
            m.groupValues[1] to m.groupValues[2] else m.groupValues[4] to m.groupValues[3]
        /**
         * Commas, and dots followed by exactly three digits, are stripped as grouping, so "1,700"
         * and "1.700" become 1700. A number that fails to parse drops the amount.
         */
        val v = num.replace(",", "").replace(GROUPING_DOT, "")
            .toBigDecimalOrNull() ?: return@mapNotNull null
        Amount(currencyCode(cur), v, m.value.trim())
    }.toList()

    /**
     * Uppercasing and trimming the dot map "Rs.", "rs" and "RS" all to INR. Any other code is
     * returned uppercased.
     */
    private fun currencyCode(s: String): String = when (s.uppercase().trimEnd('.')) {
        "$", "US$" -> "USD"; "£" -> "GBP"; "€" -> "EUR"; "¥" -> "JPY"; "₹" -> "INR"; "RS" -> "INR"
        else -> s.uppercase()
    }

    /** Sum amounts per currency. */
    fun totals(amounts: List<Amount>): List<String> =
        amounts.groupBy { it.currency }.map { (c, list) ->
            val sum = list.fold(BigDecimal.ZERO) { acc, a -> acc + a.value }
            "$c ${"%,.2f".format(sum)} (${list.size} amount${if (list.size == 1) "" else "s"})"
        }

    // ── Citation check (pure) ───────────────────────────────────────────────────────────────────────

    /**
     * Split an answer into its non-blank lines and the mails each cites with `[n]` markers (1-based;
     * markers without a matching mail are dropped). A line without citations gets an empty list.
     */
    fun sources(answer: String, mails: List<AiMail>): List<Pair<String, List<AiMail>>> =
        answer.lines().filter { it.isNotBlank() }.map { line ->
            val refs = Regex("""\[(\d{1,2})]""").findAll(line)
                .mapNotNull { it.groupValues[1].toIntOrNull() }
                .mapNotNull { n -> mails.getOrNull(n - 1) }
                .distinct()
                .toList()
            // A line is kept even when it has no valid citations. Repeated markers to the same
            // mail collapse to one entry.
            line to refs
        }
}
