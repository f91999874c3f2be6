/*
 * Pulls vessel names, invoice numbers and amounts out of a mail and its attachments with regexes,
 * and turns each into a normalised key so the two sides can be compared as plain strings. readable
 * supplies the attachment text that compare checks against the mail, producing one Mismatch per
 * kind and file. explain quotes only the lines holding the disputed values to the model. checkPdf
 * instead sends the mail's extracted facts with up to three base64 PDFs. Both model calls build
 * their prompt text through AiGuard.mask and ClaudeCalls.fence, and run inside ClaudeCalls.call
 * with ClaudeCalls.withFallback and low effort.
 */
package com.dalrerio.mail.core.ai

import com.anthropic.models.messages.MessageCreateParams
import com.anthropic.models.messages.OutputConfig
import com.dalrerio.mail.core.mail.Docx
import com.dalrerio.mail.core.mail.Xlsx
import java.util.Locale

/**
 * Does the mail's text agree with what its attachments say? Vessel names,
 * invoice numbers and amounts are compared on the device; [explain] and
 * [checkPdf] ask the model.
 */
object AttachmentMatch {

    /**
     * A ship prefix such as MV, M/T or LNG/C, then a capitalised word and up to three more on the
     * same line; "MV Ocean Star arriving" captures "Ocean Star", since a word starting in lower
     * case ends the match.
     */
    private val VESSEL = Regex(
        """\b(?:M/?V|M/?T|M/?S|SS|LNG/C|LPG/C|MSV|OSV)\.?\s+([A-Z][A-Za-z0-9'\-]+(?:[ \t]+[A-Z][A-Za-z0-9'\-]+){0,3})"""
    )
    /**
     * The (?i) flag also lets the captured token be lower case, and it must be at least four
     * characters; "Invoice No: INV-2024/17" captures "INV-2024/17".
     */
    private val INVOICE = Regex(
        """(?i)\b(?:invoice|inv\.?|proforma|pfi|debit note|credit note|bill)[ \t]*(?:no\.?|number|nr\.?|#|ref\.?)?[ \t]*[:\-]?[ \t]*([A-Z0-9][A-Z0-9\-/]{3,})"""
    )
    /**
     * A currency code or symbol before the number fills group 1, and a code after it fills group
     * 2; "USD 12,500.50" lands in group 1, "300 eur" in group 2.
     */
    private val AMOUNT = Regex(
        """(?i)(?:(?:\b(?:usd|us\$|eur|gbp|inr|aed|sgd|rs\.?)|₹|\$|€|£)\s?(\d[\d,]*(?:\.\d{3}(?!\d))*(?:\.\d+)?)|(\d[\d,]*(?:\.\d{3}(?!\d))*(?:\.\d+)?)\s?(?:usd|eur|gbp|inr|aed|sgd))\b"""
    )

    /** Any token here ends a vessel name. */
    private val STOP = setOf(
        "THE", "AND", "FOR", "FROM", "WITH", "DATED", "ETA", "ETB", "ETD",
        "AT", "ON", "IN", "TO", "OF",
    )

    /** Vessel names the text refers to, in the order they appear. */
    fun vessels(text: String): List<String> =
        VESSEL.findAll(text).map { m ->
            m.groupValues[1]
                .split(Regex("""\s+"""))
                .takeWhile { it.uppercase() !in STOP }
                .joinToString(" ")
                .uppercase()
                .trim()
        }.filter { it.length >= 3 }
            .distinct().toList()

    /**
     * The digit filter drops plain words caught after a keyword, so "invoice attached" yields
     * nothing, while trailing '.', ',' or ')' is stripped from real numbers.
     */
    fun invoices(text: String): List<String> =
        INVOICE.findAll(text).map { it.groupValues[1].uppercase().trimEnd('.', ',', ')') }
            .filter { it.any(Char::isDigit) }
            .distinct().toList()

    fun amounts(text: String): List<String> =
        AMOUNT.findAll(text).mapNotNull {
            // Only one of the two alternatives can match, so the empty group falls back to the
            // other.
            val raw = it.groupValues[1].ifEmpty { it.groupValues[2] }
            // Values that still fail to parse are dropped; the rest are rewritten with two
            // decimals under Locale.ROOT, so 12500.5 becomes "12500.50" and equal values compare
            // equal as strings.
            raw.replace(",", "").replace(AiGuard.GROUPING_DOT, "").toDoubleOrNull()?.let { n -> "%.2f".format(Locale.ROOT, n) }
        }.distinct().toList()

    /**
     * Disagreements between the mail and each attachment's text. Attachments
     * whose text is blank are skipped.
     */
    fun compare(mailText: String, files: Map<String, String>): List<Mismatch> {
        // The mail's values are extracted once and reused for every file.
        val mv = vessels(mailText)
        val mi = invoices(mailText)
        val ma = amounts(mailText)
        val out = mutableListOf<Mismatch>()

        for ((name, text) in files) {
            // A blank file raises no mismatch at all, rather than one for each kind.
            if (text.isBlank()) continue
            val fv = vessels(text)
            val fi = invoices(text)
            val fa = amounts(text)

            // Names agree if either contains the other, so "OCEAN STAR" matches "OCEAN STAR II"; a
            // side with no names skips the check.
            if (mv.isNotEmpty() && fv.isNotEmpty() &&
                mv.none { v -> fv.any { it.contains(v) || v.contains(it) } }
            ) out += Mismatch("vessel", mv, fv, name)

            // Invoice numbers must match exactly; one shared number is enough to pass.
            if (mi.isNotEmpty() && fi.isNotEmpty() && mi.none { it in fi })
                out += Mismatch("invoice number", mi, fi, name)

            if (ma.isNotEmpty() && fa.isNotEmpty()) {
                // Only the largest amount on each side is compared. With a mail max of 12500.00
                // and a file max of 12750.00, a mismatch is raised only if neither value appears
                // anywhere in the other list, so a subtotal that equals the other side's total
                // passes.
                val pair = ma.maxBy { it.toDouble() } to fa.maxBy { it.toDouble() }
                if (pair.first != pair.second && pair.first !in fa && pair.second !in ma)
                    out += Mismatch("amount", listOf(pretty(pair.first)), listOf(pretty(pair.second)), name)
            }
        }
        return out
    }

    /**
     * This is for display only and uses the default locale's grouping, unlike the Locale.ROOT keys
     * used for comparing.
     */
    private fun pretty(n: String) = n.toDoubleOrNull()?.let { "%,.2f".format(it) } ?: n

    // ----- reading attachments on the device -----

    /** Text of the xlsx, docx, csv and txt attachments by name; others and blank ones are left out. */
    fun readable(files: List<Pair<String, ByteArray>>): Map<String, String> =
        files.mapNotNull { (name, b) ->
            val n = name.lowercase()
            val t = when {
                n.endsWith(".xlsx") -> Xlsx.toText(b)
                n.endsWith(".docx") -> Docx.toText(b)
                // Kotlin's String(ByteArray) decodes these as UTF-8.
                n.endsWith(".csv") || n.endsWith(".txt") -> String(b)
                else -> ""
            }
            // Unsupported types come back as "" here and are dropped with blank files; with
            // duplicate names, toMap keeps the last one.
            if (t.isBlank()) null else name to t
        }.toMap()

    /** Split the report into the sections headed by `[name]` lines, for the given names. */
    fun split(reportText: String, names: Collection<String>): Map<String, String> {
        // A header is a whole line "[name]" of at most 120 characters. Bracketed lines with other
        // names are not headers and stay inside the section before them.
        val heads = Regex("""(?m)^\[([^\]\n]{1,120})\]\n""").findAll(reportText)
            .filter { it.groupValues[1] in names }.toList()
        return heads.mapIndexed { i, h ->
            val end = if (i + 1 < heads.size) heads[i + 1].range.first else reportText.length
            // The section body starts just after the header's newline and runs to the next kept
            // header, or to the end of the text.
            h.groupValues[1] to reportText.substring(h.range.last + 1, end)
        }.toMap()
    }

    /** Lines that contain one of `values` (also without commas or formatted), for quoting to the model. */
    fun lines(text: String, values: Collection<String>): List<String> {
        // Each value is searched as written, without commas and in its display form, so "12500.00"
        // also finds "12,500.00".
        val needles = values.flatMap { listOf(it, it.replace(",", ""), pretty(it)) }
            .filter { it.isNotBlank() }
        // At most twelve distinct lines, each trimmed and cut to 200 characters, bound what one
        // file contributes to the prompt.
        return text.lines().filter { l -> needles.any { l.contains(it, ignoreCase = true) } }
            .map { it.trim().take(200) }.distinct().take(12)
    }

    // ----- asking the model -----

    /**
     * Ask the model why the mismatches matter, in short lines. Only lines
     * containing the compared values are sent, masked and fenced.
     */
    fun explain(
        apiKey: String, model: AiModel,
        mismatches: List<Mismatch>, mailText: String, files: Map<String, String>,
    ): String {
        // Values from both sides are collected, so lines showing either reading are quoted.
        val values = mismatches.flatMap { it.inMail + it.inFile }
        val prompt = buildString {
            append("<mail_lines>\n")
            append(ClaudeCalls.fence(AiGuard.mask(lines(mailText, values).joinToString("\n")).text, "mail_lines"))
            append("\n</mail_lines>\n")
            // One attachment block is written per distinct file; a file missing from files gets an
            // empty block.
            for (f in mismatches.map { it.file }.distinct()) {
                append("<attachment name=\"").append(ClaudeCalls.fence(f).take(80)).append("\">\n")
                append(ClaudeCalls.fence(AiGuard.mask(lines(files[f] ?: "", values).joinToString("\n")).text, "attachment"))
                append("\n</attachment>\n")
            }
            append("\nDisagreements found on the device:\n")
            append(mismatches.joinToString("\n") { "- ${it.text}" })
        }
        return ClaudeCalls.call(apiKey, "explain the mismatch") { client ->
            val params = ClaudeCalls.withFallback(
                MessageCreateParams.builder()
                    .model(model.id)
                    .maxTokens(400)
                    .system(AiAssistant.GUARD + "\n\n" + SYSTEM)
                    .outputConfig(OutputConfig.builder().effort(OutputConfig.Effort.LOW).build())
                    .addUserMessage(prompt),
                model
            ).build()
            ClaudeCalls.text(ClaudeCalls.create(client, params), "explain the mismatch")
        }
    }

    private val SYSTEM = """
        You check whether an email and its attachment agree. You see only the lines that mention the
        values in question. In at most five short lines say what disagrees, which is likelier to be a
        typing slip and what the reader should check before filing or forwarding. Decide nothing;
        the reader does. Quote values exactly as written.
    """.trimIndent()

    /**
     * Send the mail's vessels, invoice numbers and amounts with up to three
     * PDFs for the model to compare.
     */
    fun checkPdf(apiKey: String, model: AiModel, mailText: String, pdfs: List<Pair<String, String>>): String {
        // pdfs: name -> base64 content
        val facts = buildString {
            // Placeholders make an absent kind explicit to the model instead of leaving an empty
            // field.
            append("Vessels: ").append(vessels(mailText).joinToString().ifEmpty { "none named" })
            append("; invoice numbers: ").append(invoices(mailText).joinToString().ifEmpty { "none" })
            append("; amounts: ").append(amounts(mailText).map { pretty(it) }.joinToString().ifEmpty { "none" })
        }
        return ClaudeCalls.call(apiKey, "check the PDF") { client ->
            val blocks = buildList {
                add(
                    com.anthropic.models.messages.ContentBlockParam.ofText(
                        com.anthropic.models.messages.TextBlockParam.builder()
                            .text("<mail_facts>\n${ClaudeCalls.fence(AiGuard.mask(facts).text, "mail_facts")}\n</mail_facts>")
                            .build()
                    )
                )
                // Only the first three PDFs are sent. Each is preceded by a text block with its
                // fenced name, cut to 80 characters, so the model can tell the documents apart.
                pdfs.take(3).forEach { (name, b64) ->
                    add(com.anthropic.models.messages.ContentBlockParam.ofText(
                        com.anthropic.models.messages.TextBlockParam.builder()
                            .text("Attachment: ${ClaudeCalls.fence(name).take(80)}")
                            .build()
                    ))
                    add(
                        com.anthropic.models.messages.ContentBlockParam.ofDocument(
                            com.anthropic.models.messages.DocumentBlockParam.builder()
                                .source(
                                    com.anthropic.models.messages.Base64PdfSource.builder().data(b64).build()
                                )
                                .build()
                        )
                    )
                }
            }
            // This allows 600 output tokens against explain's 400, since this prompt asks for
            // values to be listed from each document before the verdict.
            val params = ClaudeCalls.withFallback(
                MessageCreateParams.builder()
                    .model(model.id)
                    .maxTokens(600)
                    .system(AiAssistant.GUARD + "\n\n" + PDF_SYSTEM)
                    .outputConfig(OutputConfig.builder().effort(OutputConfig.Effort.LOW).build())
                    .addUserMessageOfContentBlockParams(blocks),
                model
            ).build()
            ClaudeCalls.text(ClaudeCalls.create(client, params), "check the PDF")
        }
    }

    private val PDF_SYSTEM = """
        You compare an email with its PDF attachment(s). List the vessel names, invoice or reference
        numbers, amounts and dates in each, then say in at most five short lines whether they agree and
        what the reader should check before filing or forwarding. Decide nothing; the reader does. If the
        PDF is a scan with no text, say so.
    """.trimIndent()
}
