package com.dalrerio.mail.core.organise

import com.dalrerio.mail.core.ai.NoonReports
import com.dalrerio.mail.core.ai.SofEvents
import com.dalrerio.mail.core.mail.Docx
import com.dalrerio.mail.core.mail.Xlsx
import com.dalrerio.mail.core.plan.CertificateReader
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Which senders each kind of document is read from, and how a message is read
 * into an intake item. Four document types, each with its own list of senders
 * (domains or addresses) and its own switch for "read wherever on the network".
 */
object Intake {

    /** Identity of an item for de-duplication: the same message is read once. */
    fun key(kind: IntakeKind, source: String): String = "${kind.name}|$source"

    /**
     * Input is already lowercased, so the domain part only needs lowercase letters, digits and
     * hyphens. A domain without a dot still passes here, e.g. "ops@localhost".
     */
    private val ADDRESS = Regex("""^[^@\s<>]+@[a-z0-9-]+(\.[a-z0-9-]+)*$""")
    /**
     * A bare domain needs at least one dot and a final label of two or more letters, so
     * "localhost" is rejected.
     */
    private val DOMAIN = Regex("""^[a-z0-9-]+(\.[a-z0-9-]+)*\.[a-z]{2,}$""")

    /**
     * A sender as typed becomes, where it can be used at all, a domain
     * ("example.com") or a full address ("reports@example.com"). Anything else is
     * rejected rather than stored and silently never matching.
     */
    fun normalise(sender: String): String? {
        val s = (Regex("<([^>]+)>").find(sender)?.groupValues?.get(1) ?: sender)  // "Name <addr>" -> addr
            .trim().trim(',', ';').lowercase()
            .removePrefix("mailto:")
        // "@example.com" and "*.example.com" both reduce to "example.com". The address test runs
        // first on the unstripped string, so an address is never cut down to a domain.
        val d = s.removePrefix("@").removePrefix("*.")
        return when {
            ADDRESS.matches(s) -> s
            DOMAIN.matches(d) -> d
            else -> null
        }
    }

    /**
     * A free-form list, however the people typed it: commas, semicolons, line
     * breaks. Anything that does not parse is returned so the caller can say
     * which piece it did not understand instead of saving a list that quietly
     * matches nothing.
     */
    fun parseSenders(text: String): Pair<List<String>, List<String>> {
        // Insertion order is kept and duplicates are dropped after normalising, so "X.com" and
        // "@x.com" are stored once. The bad list keeps repeats.
        val good = LinkedHashSet<String>()
        val bad = mutableListOf<String>()
        text.replace(Regex("""[^,;\n<>]*<([^>]+)>"""), " $1 ") // a named sender is its address
            .split(Regex("""[,;\s]+""")).map { it.trim() }.filter { it.isNotEmpty() }
            .forEach { token -> normalise(token)?.let(good::add) ?: bad.add(token) }
        return good.toList() to bad
    }

    /** An address matches itself; a domain matches every address at it or at a subdomain of it. */
    fun senderMatches(rule: IntakeRule, fromAddress: String): Boolean {
        // With anySender set, even an unparseable From is accepted.
        if (rule.anySender) return true
        val from = normalise(fromAddress) ?: return false
        // A From that normalises only to a bare domain names no mailbox, so it matches nothing.
        if ('@' !in from) return false
        val domain = from.substringAfter('@')
        // The leading dot stops "badexample.com" matching "example.com", while "mail.example.com"
        // still matches. An address rule needs exact equality.
        return rule.senders.any { s ->
            if ('@' in s) s == from else domain == s || domain.endsWith(".$s")
        }
    }

    /** Kinds of document that are worth reading from this sender. */
    fun kindsFor(settings: IntakeSettings, fromAddress: String, allowed: Set<IntakeKind>,
                 network: Boolean = false): List<IntakeKind> =
        IntakeKind.entries.filter { kind ->
            kind in allowed && settings.rule(kind).on &&
                ((network && settings.rule(kind).network) ||
                    senderMatches(settings.rule(kind), fromAddress))
        }

    /** The normalised sender domains of the vessel entries in the file list. */
    fun shipSenders(files: List<FileEntry>): List<String> =
        files.filter { it.kind == FileEntry.Kind.VESSEL }
            .flatMap { it.domains }.mapNotNull(::normalise).distinct()

    /**
     * A cheap guess from the subject, the text and the file names, before
     * anything is parsed. Whatever looks like a noon report is never taken as
     * a statement of facts.
     */
    fun looksLike(kind: IntakeKind, subject: String, text: String,
                  fileNames: List<String> = emptyList()): Boolean = when (kind) {
        IntakeKind.NOON ->
            NoonReports.looksLikeNoon(subject, text) ||
                fileNames.any { NOON_FILE.containsMatchIn(it) } ||
                NOON_TEXT.containsMatchIn(text.take(40000))
        // Noon is tested first, so a message that passes both checks is only ever taken as a noon
        // report.
        IntakeKind.SOF ->
            !looksLike(IntakeKind.NOON, subject, text, fileNames) &&
                (SofEvents.looksLikeSof(subject, text) ||
                    fileNames.any { Regex("(?i)\\bsof\\b|statement of facts|time ?sheet").containsMatchIn(it) })
        IntakeKind.CERTIFICATE -> CertificateReader.looksLikeCertificate(subject, text, fileNames)
        // Priced, and not a quote unless the subject also calls it an invoice.
        IntakeKind.INVOICE -> QuoteCheck.mayBePriced(subject, text, false) &&
            (!QuoteCheck.QUOTE_WORDS.containsMatchIn(subject) ||
                QuoteCheck.INVOICE_WORDS.containsMatchIn(subject))
    }

    private val NOON_FILE = Regex("(?i)noon")
    private val NOON_TEXT = Regex("(?i)noon report|noon position|noon to noon")

    /**
     * Read the text of a piece of work into an item of the base item's kind,
     * or null when nothing usable for that kind could be read from it.
     */
    fun read(base: IntakeItem, subject: String, text: String, zone: ZoneId,
             vesselGuess: (subject: String, text: String) -> Pair<String, String> =
                 { s, t -> SofEvents.vesselPort(s, t) },
             today: LocalDate = LocalDate.now(zone)): IntakeItem? = when (base.kind) {
        IntakeKind.NOON -> {
            val r = NoonReports.parse(subject, text)
            // A report that names no vessel takes the guessed one.
            val withVessel = if (r.vessel.isBlank()) r.copy(vessel = vesselGuess(subject, text).first) else r
            // Usability is judged after the guessed vessel is filled in.
            if (!withVessel.isUsable) null
            else base.copy(
                preview = listOf(withVessel.date, withVessel.vessel, withVessel.position,
                    withVessel.speed.takeIf { it.isNotBlank() }?.let { "$it kn" },
                    withVessel.eta.takeIf { it.isNotBlank() }?.let { "ETA $it" },
                    withVessel.robFuel.takeIf { it.isNotBlank() }?.let { "ROB $it" })
                    .filter { !it.isNullOrBlank() }.joinToString(" · "),
                noon = listOf(withVessel.date, withVessel.vessel, withVessel.position,
                    withVessel.course, withVessel.speed, withVessel.distance,
                    withVessel.toGo, withVessel.eta, withVessel.robFuel,
                    withVessel.robDiesel, withVessel.robWater, withVessel.consumption,
                    withVessel.weather, withVessel.remarks))
        }

        IntakeKind.SOF -> {
            val events = SofEvents.parse(text, zone, today)
            if (events.isEmpty()) null
            else {
                val (vessel, port) = vesselGuess(subject, text)
                base.copy(
                    preview = listOf(vessel, port, "${events.size} events",
                        "${events.count { it.isStoppage }} stoppages")
                        .filter { !it.isNullOrBlank() }.joinToString(" · "),
                    events = events.map { IntakeEvent(it.event, it.start, it.end) },
                    vessel = vessel, port = port)
            }
        }

        IntakeKind.CERTIFICATE -> {
            // This returns null from read itself when no certificate is read.
            val c = CertificateReader.read(subject, text) ?: return null
            base.copy(
                preview = listOf(c.name,
                    c.number.takeIf { it.isNotBlank() }?.let { "No. $it" },
                    c.expires.takeIf { it > 0 }?.let {
                        "expires ${Instant.ofEpochMilli(it).atZone(zone).toLocalDate()}"
                    }).filter { !it.isNullOrBlank() }.joinToString(" · "),
                cert = IntakeCert(c.kind.name == "INSURANCE", c.name, c.number,
                    c.party, c.expires, c.issued))
        }

        IntakeKind.INVOICE -> {
            // An invoice is kept before any quote has been matched to it.
            val lines = QuoteCheck.lines(text)
            if (lines.isEmpty()) null
            else base.copy(preview = "${lines.size} priced line(s), " +
                "${QuoteCheck.currency(text).ifEmpty { "amount" }} ${"%,.2f".format(lines.sumOf { it.amount })}; no quote matched yet")
        }
    }

    /** An invoice, compared now that the quote it repeats has arrived. */
    fun withQuote(item: IntakeItem, quoteSource: String, quoteSubject: String,
                  quoteText: String, invoiceText: String): IntakeItem {
        val result = QuoteCheck.compare(quoteText, invoiceText)
        return item.copy(
            quote = quoteSource, quoteSubject = quoteSubject,
            report = QuoteCheck.report(result, quoteSubject, item.subject),
            flagged = result.flagged.size,
            preview = "Against \"${quoteSubject.take(60)}\": quoted ${result.currency} " +
                "${"%,.2f".format(result.quotedTotal)}, invoiced ${"%,.2f".format(result.invoicedTotal)}" +
                if (result.flagged.isEmpty()) " · every line matches"
                else " · ${result.flagged.size} line(s) to query")
    }

    /** The readable text of one kept attachment, when there is any worth reading. */
    fun fileText(name: String, mime: String, bytes: ByteArray,
                 pdf: (ByteArray) -> String): String {
        val n = name.lowercase()
        // Any failure while reading yields "", so one bad attachment never stops the rest.
        return runCatching {
            when {
                // PDF is recognised by extension or MIME type. xlsx and docx are recognised by
                // extension only.
                n.endsWith(".pdf") || mime == "application/pdf" -> pdf(bytes)
                n.endsWith(".xlsx") -> Xlsx.toText(bytes)
                n.endsWith(".docx") -> Docx.toText(bytes)
                n.endsWith(".txt") || n.endsWith(".csv") || mime.startsWith("text/") ->
                    String(bytes).take(40000)
                else -> ""
            }
        }.getOrDefault("")
    }

    /** Body plus every readable attachment, for classifiers that look at both. */
    fun withFiles(body: String, files: List<Triple<String, String, ByteArray>>,
                  pdf: (ByteArray) -> String): String =
        (listOf(body) + files.mapNotNull {
            // Unreadable or blank attachments are skipped. Each remaining one is headed by its
            // name in brackets, and blocks are separated by a blank line.
            fileText(it.first, it.second, it.third, pdf).takeIf { t -> t.isNotBlank() }
                ?.let { t -> "[${it.first}]\n$t" }
        }).joinToString("\n\n")
}
