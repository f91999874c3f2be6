package com.dalrerio.mail.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.QuoteCheck
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The quote-versus-invoice comparison.
 *
 * An invoice is matched to the quote it should follow, then the two
 * are read and compared line by line. The work is QuoteCheck's; this
 * file only reads the two texts and shows what came of it, and puts
 * the questions into a draft so they are never sent from here.
 */
@Composable
fun QuoteCheckButton(
    m: MessageSummary,
    /** The mail's body, if known. It only decides whether the button
     *  is shown. */
    text: String = "",
    onCompose: (com.dalrerio.mail.desktop.Draft) -> Unit = {},
) {
    // Gated by the plan; nothing shows when the feature is not allowed.
    val allowed = runCatching {
        // If the plan check throws, the button is hidden as if the feature were not allowed.
        com.dalrerio.mail.core.plan.PlanGate.allows(
            AppData.tier(), AppData.profile,
            com.dalrerio.mail.core.plan.Feature.QUOTE_CHECK,
        )
    }.getOrElse { false }
    if (!allowed) return

    // Only shown for mail that may be priced work.
    if (!QuoteCheck.mayBePriced(m.subject, text, m.hasAttachments)) return

    // Keyed on the mail, so moving to another message closes the dialog.
    val open = remember(m) { mutableStateOf(false) }
    OutlinedButton(
        onClick = { open.value = true },
        modifier = Modifier.padding(vertical = 2.dp),
    ) { Text("Check against the quote") }

    if (open.value) {
        QuoteCheckDialog(
            invoice = m,
            onCompose = onCompose,
            onClose = { open.value = false },
        )
    }
}

/**
 * Quotes the invoice could be measured against: quoting-shaped mail
 * received in the six months up to the invoice.
 *
 * Unless [anyone] is set, the quote must come from the invoice sender's
 * company or have a recipient at that company.
 */
fun quoteCandidates(
    invoice: MessageSummary,
    anyone: Boolean = false,
): List<MessageSummary> {
    val org = com.dalrerio.mail.core.security.OrgDomain.of(invoice.fromAddress)
    // Six months back.
    val floor = invoice.date - 183L * 24 * 60 * 60 * 1000
    // The floor is 183 days in milliseconds, 183 × 86,400,000 = 15,811,200,000, which needs the
    // Long literal because it is past Int's range. Both ends of the date range are inclusive, so
    // mail newer than the invoice never counts. The invoice itself is dropped by account, uid and folder, and results
    // are newest first, capped at 20, or 40 once widened. Any failure reading the index gives an
    // empty list.
    return runCatching {
        Organiser.index.everything()
            .map { (m, _) -> m }
            .filter { it.date in floor..invoice.date }
            .filter { QuoteCheck.QUOTE_WORDS.containsMatchIn(it.subject) }
            .filter { it.uid != invoice.uid || it.folder != invoice.folder || it.accountId != invoice.accountId }
            .filter {
                // Same company by sender or by any recipient, unless
                // the search was widened to anyone.
                anyone ||
                    com.dalrerio.mail.core.security.OrgDomain.of(it.fromAddress) == org ||
                    it.recipients.any {
                        com.dalrerio.mail.core.security.OrgDomain.of(it) == org
                    }
            }
            .sortedByDescending { it.date }
            .take(if (anyone) 40 else 20)
    }.getOrDefault(emptyList())
}

@Composable
fun QuoteCheckDialog(
    invoice: MessageSummary,
    onCompose: (com.dalrerio.mail.desktop.Draft) -> Unit,
    onClose: () -> Unit,
) {
    val anyone = remember { mutableStateOf(false) }
    // The list is recomputed when the invoice changes or the search is widened; the widening is
    // never undone within the dialog.
    val candidates = remember(invoice, anyone.value) { quoteCandidates(invoice, anyone.value) }
    val result = remember { mutableStateOf<QuoteCheck.Result?>(null) }
    val working = remember { mutableStateOf<String?>(null) }
    val quoteMail = remember { mutableStateOf<MessageSummary?>(null) }
    // Note shown after saving the check.
    val kept = remember { mutableStateOf<String?>(null) }

    // Free-text search for the quote in the indexed mail.
    val find = remember { mutableStateOf("") }
    // The earlier check whose text is expanded, if any.
    val openEarlier = remember { mutableStateOf<com.dalrerio.mail.core.organise.SavedCheck?>(null) }
    // Reading the version here ties the earlier-checks list to SavedDesk.changed(), so a save or a
    // delete reloads it.
    val version = SavedDesk.version
    val earlier = remember(version, invoice) { SavedDesk.store.of(invoice.messageId) }
    val scope = rememberCoroutineScope()
    // Recomputed on each change to the search text. Under two non-blank characters nothing is
    // searched. At most 12 hits come back, across all folders, and a hit is dropped only when its
    // account, uid and folder all match the invoice, so a copy of the invoice in another folder
    // still shows.
    val found = remember(find.value) {
        val q = find.value
        if (q.trim().length < 2) emptyList() else runCatching {
            Organiser.index.search(
                q,
                com.dalrerio.mail.core.organise.MailIndex.Filter(folder = null),
                limit = 12,
            ).filter { it.uid != invoice.uid || it.folder != invoice.folder || it.accountId != invoice.accountId }
        }.getOrDefault(emptyList())
    }

    /** No quote from the invoice's company, and the search is not widened yet. */
    val noQuoteFromCompany = candidates.isEmpty() && !anyone.value

    /** Reads the chosen quote and the invoice and compares them. */
    fun pick(q: MessageSummary) {
        quoteMail.value = q
        // The note from a previous save is cleared before the new comparison, so it cannot sit
        // under a result it does not belong to.
        kept.value = null
        // A non-null working text takes over the dialog body and hides the search and earlier
        // checks until the comparison is stored.
        working.value = "Reading the quote and the invoice…"
        scope.launch {
            // Both texts are read off the main thread, one after the other; the comparison itself
            // runs back on the scope's dispatcher.
            val quoteText = withContext(Dispatchers.IO) { quoteFullText(q) }
            val invoiceText = withContext(Dispatchers.IO) { invoiceFullText(invoice) }
            result.value = QuoteCheck.compare(quoteText, invoiceText)
            working.value = null
        }
    }

    // One formatter serves the dialog's whole life, in the default locale and time zone.
    val date = remember {
        java.text.SimpleDateFormat("d MMM yyyy")
    }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Close") } },
        dismissButton = {
            if (result.value != null) {
                // Clearing the result returns to the quote list and the search; the chosen quote
                // is replaced on the next pick.
                TextButton(onClick = { result.value = null }) { Text("Choose another quote") }
            }
        },
        title = { Text("Check the invoice against the quote") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                val r = result.value
                when {
                    // The working text wins over any result, so an old result never shows while a
                    // new comparison is being read.
                    working.value != null -> Text(working.value!!)

                    r != null -> {
                        // The plus sign is added only for a zero or positive difference; a
                        // negative one carries its own minus from the format, so -120.5 shows as
                        // "-120.50".
                        Text(
                            "Quoted ${r.currency} ${money(r.quotedTotal)} · " +
                                "invoiced ${money(r.invoicedTotal)} · " +
                                "${if (r.difference >= 0) "+" else ""}${money(r.difference)}" +
                                " (${"%.1f".format(r.percent)}%)",
                            fontWeight = FontWeight.Bold,
                        )
                        if (r.flagged.isEmpty()) {
                            Text(
                                "Every line matches the quote or is within 5%.",
                                color = MaterialTheme.colorScheme.primary,
                            )
                        } else {
                            Text(
                                "${r.flagged.size} line(s) to query before paying.",
                                color = MaterialTheme.colorScheme.error,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        Row {
                            Text("Line", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                            Text("Quoted", Modifier.width(100.dp), textAlign = TextAlign.End)
                            Text("Invoiced", Modifier.width(100.dp), textAlign = TextAlign.End)
                            Text("", Modifier.width(110.dp))
                        }
                        HorizontalDivider()
                        r.rows.forEach { row ->
                            val bad = row in r.flagged
                            Row {
                                Text(
                                    row.description,
                                    Modifier.weight(1f),
                                    color = if (bad) MaterialTheme.colorScheme.error
                                        else MaterialTheme.colorScheme.onSurface,
                                )
                                Text(money(row.quoted), Modifier.width(100.dp), textAlign = TextAlign.End)
                                Text(money(row.invoiced), Modifier.width(100.dp), textAlign = TextAlign.End)
                                // The percentage is shown only on higher lines and rounded to a
                                // whole number, so 12.6 shows as "+13%".
                                Text(
                                    row.state.label +
                                        if (row.percent != null && row.state == QuoteCheck.State.HIGHER)
                                            " +%.0f%%".format(row.percent) else "",
                                    Modifier.width(110.dp).padding(start = 8.dp),
                                    color = if (bad) MaterialTheme.colorScheme.error
                                        else MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelMedium,
                                )
                            }
                        }
                        Text(
                            "Lines are read from the mail and its files. " +
                                "Totals and taxes are left out. Check any line the app could not read.",
                            style = MaterialTheme.typography.labelSmall,
                        )

                        // Only an exact "Re: " prefix is stripped before one is added, so "Re:
                        // Invoice 7" stays "Re: Invoice 7"; a differently cased prefix is kept as
                        // it is.
                        if (r.flagged.isNotEmpty()) {
                            // The questions go into a draft; nothing is
                            // sent from here.
                            OutlinedButton(onClick = {
                                onCompose(
                                    com.dalrerio.mail.desktop.Draft(
                                        accountId = invoice.accountId,
                                        to = invoice.fromAddress,
                                        subject = "Re: " + invoice.subject.removePrefix("Re: "),
                                        body = QuoteCheck.queryText(r),
                                        inReplyTo = invoice.messageId,
                                    )
                                )
                                onClose()
                            }) { Text("Write to the supplier with these questions") }
                        }

                        // Save the check with the invoice, or as a PDF file.
                        val report = QuoteCheck.report(
                            r, quoteMail.value?.subject ?: "",
                            invoice.subject,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The store change is announced before the intake card is closed, so
                            // the check is kept even if closing the card fails; that failure is
                            // swallowed and the note still shows.
                            OutlinedButton(onClick = {
                                SavedDesk.store.add(
                                    com.dalrerio.mail.core.organise.SavedCheck(
                                        kind = com.dalrerio.mail.core.organise.SavedCheck.Kind.QUOTE,
                                        title = invoice.subject.take(80),
                                        text = report,
                                        ref = invoice.messageId,
                                    ),
                                )
                                SavedDesk.changed()
                                // The invoice is answered, so its intake
                                // card is closed.
                                runCatching {
                                    IntakeDesk.queue.closeSource(
                                        com.dalrerio.mail.core.organise.IntakeKind.INVOICE,
                                        IntakeDesk.source(invoice),
                                    )
                                    IntakeDesk.changed()
                                }
                                kept.value =
                                    "Kept with this invoice. It shows under Earlier checks next time."
                            }) { Text("Save this check") }

                            OutlinedButton(onClick = {
                                if (!Robot.quiet) {
                                    // When Robot.quiet is set no file dialog opens and the note is
                                    // left as it was.
                                    val saved = RecordsDesk.saveFile(
                                        "Save the quote check",
                                        "quote-check.pdf",
                                        com.dalrerio.mail.core.records.SimplePdf.render(
                                            report.lines(), "Eagle Mail · quote check",
                                        ),
                                    )
                                    // A cancelled save gives null, which clears any earlier note.
                                    kept.value = saved?.let { "Saved to $it." }
                                }
                            }) { Text("Save as a letter…") }
                        }
                        kept.value?.let {
                            Text(
                                it,
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }

                    // This is true only while the search is not widened. Once widened, an empty
                    // candidate list falls through to the next branch with its own message.
                    noQuoteFromCompany -> {
                        Column {
                            Text(
                                "No quote from this company in the last six months is on this PC.",
                            )
                            TextButton(onClick = { anyone.value = true }) {
                                Text("Look for a quote from anyone")
                            }
                        }
                    }

                    candidates.isEmpty() -> Text(
                        "No quote in the last six months is on this PC. " +
                            "Open the quote's mail once so it is indexed, then try again.",
                    )

                    else -> {
                        Text("Choose the quote this invoice should match:")
                        if (!anyone.value) {
                            TextButton(onClick = { anyone.value = true }) {
                                Text("Look for a quote from anyone")
                            }
                        }
                        candidates.forEach { q ->
                            Text(
                                "${q.subject} (${date.format(java.util.Date(q.date))})",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { pick(q) }
                                    .padding(vertical = 6.dp),
                            )
                        }
                    }
                }
                // Search and earlier checks, shown while no comparison is
                // open or running.
                if (r == null && working.value == null) {
                    OutlinedTextField(
                        value = find.value,
                        onValueChange = { find.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Find the quote") },
                        singleLine = true,
                    )
                    found.forEach { q ->
                        Text(
                            "${q.subject} · ${q.from} " +
                                "(${date.format(java.util.Date(q.date))})",
                            modifier = Modifier.fillMaxWidth().clickable { pick(q) }.padding(vertical = 4.dp),
                        )
                    }
                    if (earlier.isNotEmpty()) {
                        HorizontalDivider()
                        Text("Earlier checks of this invoice", fontWeight = FontWeight.SemiBold)
                        earlier.forEach { c ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    date.format(java.util.Date(c.at)) + " · " + c.title,
                                    modifier = Modifier.weight(1f).clickable {
                                        // Clicking the open check closes it; clicking another one
                                        // replaces it.
                                        openEarlier.value = if (openEarlier.value?.id == c.id) null else c
                                    },
                                )
                                // If the deleted check was expanded, its text is hidden too.
                                TextButton(onClick = {
                                    SavedDesk.store.remove(c.id)
                                    SavedDesk.changed()
                                    if (openEarlier.value?.id == c.id) openEarlier.value = null
                                }) { Text("Delete") }
                            }
                        }
                        openEarlier.value?.let { c ->
                            Text(c.text, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        },
    )
}

/**
 * A missing amount shows as a dash. Amounts have grouping and two decimals in the default locale,
 * so 1234.5 shows as "1,234.50" in English.
 */
private fun money(v: Double?): String =
    if (v == null) "—" else "%,.2f".format(v)
