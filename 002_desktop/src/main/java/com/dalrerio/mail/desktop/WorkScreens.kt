/*
 * Compose desktop screens for two tasks: choosing the reference-ID format, and browsing the
 * correspondence register. ReferencesScreen keeps each choice in remembered state and rebuilds a
 * RefFormat from that state on every recomposition. That format feeds the example card, the
 * problem list and the Save button, which stores it through Refs.saveFormat when the plan allows.
 * RegisterScreen filters Refs.register.references() by search text and lets one reference be
 * expanded at a time. RegisterContent then closes or reopens that reference with a reason and
 * bumps a shared version counter, so the filtered list is read again.
 */
package com.dalrerio.mail.desktop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.plan.Feature
import com.dalrerio.mail.core.plan.PlanGate
import com.dalrerio.mail.core.ref.Correspondence
import com.dalrerio.mail.core.ref.RefFormat
import com.dalrerio.mail.core.ref.RefPart
import com.dalrerio.mail.core.text.Words
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The Reference IDs settings page: compose the format from pieces — each row toggles a part, and Save
 * stores the new format. Mail with IDs in an older format is still recognised.
 */
@Composable
fun ReferencesScreen() {
    // The active format is read once, when the screen first composes; all editable state below
    // starts from it.
    val current = remember { Refs.series.format }
    // Current pieces → editable state.
    val chosen = remember {
        mutableStateOf(
            current.parts.map {
                // Year2 and Year4 both become the single YEAR piece; which one it was is kept
                // separately in year4, and buildFormat uses that flag to pick it again.
                when (it) {
                    is RefPart.Fixed -> Piece.FIXED
                    RefPart.Site -> Piece.SITE
                    RefPart.Department -> Piece.DEPT
                    RefPart.Year2, RefPart.Year4 -> Piece.YEAR
                    RefPart.Month -> Piece.MONTH
                    is RefPart.Number -> Piece.NUMBER
                }
            }.toSet()
        )
    }
    // The fixed text comes from the first Fixed part in the format, or Refs.shortCode when there
    // is none. It is recomputed on each recomposition, but remember only uses the first value.
    val initialFixed = current.parts.filterIsInstance<RefPart.Fixed>().firstOrNull()?.text ?: Refs.shortCode
    val fixed = remember { mutableStateOf(initialFixed) }
    val year4 = remember { mutableStateOf(current.parts.contains(RefPart.Year4)) }
    // The counter width defaults to 6 digits when the active format has no Number part.
    val digits = remember { mutableStateOf((current.parts.firstOrNull { it is RefPart.Number } as? RefPart.Number)?.digits ?: 6) }
    val separator = remember { mutableStateOf(current.separator) }
    val check = remember { mutableStateOf(current.checkChar) }
    val saved = remember { mutableStateOf<String?>(null) }

    // Parts are emitted in Piece declaration order, not in the order of the stored format, so the
    // on-screen order of pieces defines the ID layout. The fixed text is trimmed and upper-cased,
    // so " ab " becomes "AB".
    fun buildFormat(): RefFormat = RefFormat(
        parts = Piece.entries.filter { it in chosen.value }.map {
            when (it) {
                Piece.FIXED -> RefPart.Fixed(fixed.value.trim().uppercase())
                Piece.SITE -> RefPart.Site
                Piece.DEPT -> RefPart.Department
                Piece.YEAR -> if (year4.value) RefPart.Year4 else RefPart.Year2
                Piece.MONTH -> RefPart.Month
                Piece.NUMBER -> RefPart.Number(digits.value)
            }
        },
        separator = separator.value,
        checkChar = check.value,
    )

    // The format is rebuilt from state on every recomposition, so each edit shows at once in the
    // example, the problem list and the Save button.
    val format = buildFormat()
    val problems = format.problems()

    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PageTitle("Reference IDs")
        Text("Every mail you choose can carry an ID like this. Replies and forwards keep it, even from outside mail programs.", style = MaterialTheme.typography.bodyMedium)

        Spacer(Modifier.height(10.dp))
        Card(Modifier.fillMaxWidth()) { ReferencesCard(problems, format) }

        Spacer(Modifier.height(12.dp))
        Text("Parts", style = MaterialTheme.typography.titleMedium)
        // One row per Piece, in the same order buildFormat uses for the parts.
        for (piece in Piece.entries) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Any toggle clears the saved message, so an old confirmation never shows next to
                // unsaved edits.
                Checkbox(
                    checked = piece in chosen.value,
                    onCheckedChange = {
                        chosen.value = if (it) chosen.value + piece else chosen.value - piece
                        saved.value = null
                    },
                    enabled = piece != Piece.NUMBER, // the counter is always present
                    modifier = Modifier.labelled("Piece ${piece.label}"),
                )
                Text(piece.label, modifier = Modifier.width(200.dp))
                when (piece) {
                    // Each piece's extra control or hint appears only while that piece is ticked;
                    // NUMBER always shows its digit choices.
                    Piece.FIXED -> if (piece in chosen.value) {
                        OutlinedTextField(
                            value = fixed.value,
                            onValueChange = { fixed.value = it; saved.value = null },
                            modifier = Modifier.width(160.dp),
                            singleLine = true,
                        )
                    }
                    Piece.SITE -> if (piece in chosen.value) {
                        Text("From setup: ${Refs.shortCode}", style = MaterialTheme.typography.bodySmall)
                    }
                    Piece.DEPT -> if (piece in chosen.value) {
                        Text("The sender's department; GEN until departments are set up", style = MaterialTheme.typography.bodySmall)
                    }
                    Piece.YEAR -> if (piece in chosen.value) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            Checkbox(
                                checked = year4.value,
                                onCheckedChange = { year4.value = it; saved.value = null },
                                modifier = Modifier.labelled("Four-digit year"),
                            )
                            Text("Four digits (2026 instead of 26)")
                        }
                    }
                    Piece.MONTH -> if (piece in chosen.value) {
                        Text("Numbers restart each month", style = MaterialTheme.typography.bodySmall)
                    }
                    Piece.NUMBER -> {
                        // Counter widths from 4 to 8 digits; picking one replaces the current
                        // width and clears the saved message.
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            (4..8).forEach { n ->
                                Choice("$n digits", n == digits.value) { digits.value = n; saved.value = null }
                            }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Separator")
            // Only the separators listed in RefFormat.SEPARATORS can be chosen; the selected one
            // is outlined.
            for (sep in RefFormat.SEPARATORS) {
                Choice(sep.toString(), sep == separator.value) { separator.value = sep; saved.value = null }
            }
            Spacer(Modifier.width(16.dp))
            Checkbox(
                checked = check.value,
                onCheckedChange = { check.value = it; saved.value = null },
                modifier = Modifier.labelled("Check character"),
            )
            Text("Add a check character (catches a mistyped ID)")
        }

        Spacer(Modifier.height(10.dp))
        // The restart hint follows the chosen date parts. YEAR with MONTH gives "each month", YEAR
        // alone gives "each year", and MONTH without YEAR falls to "never restart".
        Text(
            if (Piece.YEAR in chosen.value) "Numbers restart at 1 each ${if (Piece.MONTH in chosen.value) "month" else "year"}."
            else "Numbers never restart.",
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "Saving a new format starts its numbers at 1. Mail with IDs in an older format is still recognised.",
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(8.dp))
        val admin = LocalAdmin.current
        // Custom reference-ID formats depend on the plan; block the save on other plans.
        val canCustomise = runCatching { PlanGate.allows(AppData.tier(), AppData.profile, Feature.CUSTOM_REF_FORMAT) }.getOrDefault(false)
        if (!canCustomise) Text(
            "Reference IDs in your own format come with the Business plan. On this plan new mail uses the default format.",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error,
        )
        // Save is enabled only when the plan allows it, the format has no problems, and the format
        // differs from the one now active. Pressing it again after a successful save therefore
        // does nothing.
        Button(
            onClick = {
                admin.run("Changing the reference ID format") {
                    Refs.saveFormat(format, AppData.user)
                    // After saving, the active format is compared with the one just built. If they
                    // match, the message previews counter 1 with department "OPS" and the current
                    // time; if not, the save did not take effect.
                    saved.value = if (Refs.series.format == format)
                        "Saved. Next mail you carry gets ${format.render(1, System.currentTimeMillis(), "OPS", Refs.shortCode)}."
                    else "Saved, but not switched over yet. Check the pieces above."
                }
            },
            enabled = canCustomise && problems.isEmpty() && format != Refs.series.format,
        ) { Text("Save") }
        // The message shows while saved holds text; every edit sets saved back to null, which
        // hides it.
        AnimatedVisibility(visible = saved.value != null) {
            Text(saved.value ?: "", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * A selectable chip: the selected one gets a 2dp primary-colour border and a filled dot, the
 * others an empty circle.
 */
@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    Card(
        modifier = Modifier.clickable(onClick = onClick),
        border = if (selected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null
    ) { Text(if (selected) " ●  $label" else "  ○  $label", modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) }
}

/**
 * onOpenMail gets a mail's message id and its reference; with the default handler, which always
 * returns false, the register says the mail isn't on this PC.
 */
@Composable
fun RegisterScreen(
    onOpenMail: (messageId: String, ref: String) -> Boolean = { _, _ -> false }
) {
    // query drives the filter; version is a counter bumped after a close or reopen to force the
    // list to be read again; openRef names the one expanded reference, or null; note is the reason
    // field, shared by whichever reference is open.
    var query by remember { mutableStateOf("") }
    val version = remember { mutableStateOf(0) }
    var openRef by remember { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    // Register timestamps render as day, short month name, four-digit year, then 24-hour time.
    val fmt = remember { SimpleDateFormat("d MMM yyyy HH:mm") }
    // The list is re-read only when query or version changes. Register changes made elsewhere do
    // not appear until one of those keys changes.
    val refs = remember(query, version.value) {
        // Case-insensitive substring match on the reference or on any item's subject, counterpart,
        // account or note. A blank query keeps every reference. For example, " ACME " becomes
        // "acme" and matches the counterpart "Acme Ltd".
        val q = query.trim().lowercase()
        Refs.register.references().filter { (ref, items) ->
            q.isEmpty() || ref.lowercase().contains(q) ||
                items.any { m ->
                    listOf(m.subject, m.counterpart, m.account, m.note)
                        .any { it.lowercase().contains(q) }
                }
        }
    }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PageTitle("Correspondence register", Modifier.weight(1f))
            // The export holds the current filter, not the whole register.
            OutlinedButton(onClick = {
                message.value = RecordsDesk.saveFile("Export the correspondence register", "correspondence-register.csv",
                    Refs.register.csv(refs.flatMap { it.second }).toByteArray())?.let { "Saved $it: ${Words.n(refs.size, "reference")}." } ?: ""
            }) { Text("Export package…") }
        }
        Text(
            "Every mail sent or received with a reference ID. Entries cannot be " +
                "edited or deleted; closing a reference adds a note.",
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedTextField(value = query, onValueChange = { query = it },
            label = { Text("Search reference, subject, parties") },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        // Any non-empty message, from export, open or close, is shown under the search field in
        // the primary colour.
        message.value.takeIf { it.isNotEmpty() }?.let { CueOn(it); Text(it, color = MaterialTheme.colorScheme.primary) }
        Spacer(Modifier.height(8.dp))
        // With no results, a blank query means the register is empty; otherwise the search matched
        // nothing.
        if (refs.isEmpty()) {
            Text(if (query.isBlank()) "Nothing yet. Send a mail with a " +
                "reference ID and it appears here." else "No match.")
        }
        Column(Modifier.verticalScroll(rememberScrollState())) {
            refs.forEach { (ref, items) ->
                val closed = items.last().status == "closed"
                // Tapping a row expands it, or collapses it if already open. Because there is one
                // openRef, expanding one reference collapses any other, and the note is cleared so
                // a reason typed for one reference is not carried to the next.
                val expand = remember(ref) { {
                    openRef = if (openRef == ref) null else ref; note.value = ""
                } }
                Column(Modifier.fillMaxWidth().clickable { expand() }
                    .padding(vertical = 8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(ref, modifier = Modifier.width(220.dp),
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace)
                        Text(items.first().subject, modifier = Modifier.weight(1f),
                            maxLines = 1)
                        Text("${items.size} · ${if (closed) "closed" else "open"}",
                            color = if (closed) MaterialTheme.colorScheme.onSurfaceVariant
                                    else MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium)
                    }
                }
                // Only the expanded reference renders its items and the close/reopen controls.
                AnimatedVisibility(openRef == ref) {
                    RegisterContent(items, fmt, onOpenMail, message, closed, ref, note, version)
                }
                HorizontalDivider()
            }
        }
    }
}

/** The reference's register: every correspondence, with one-tap Close/Reopen. */
@Composable
private fun AnimatedVisibilityScope.RegisterContent(
    items: List<Correspondence>,
    fmt: SimpleDateFormat,
    onOpenMail: (String, String) -> Boolean,
    message: MutableState<String>,
    closed: Boolean,
    ref: String,
    note: MutableState<String>,
    version: MutableState<Int>
) {
    Column(
        Modifier.padding(start = 16.dp, bottom = 8.dp),
        Arrangement.Top,
        Alignment.Start
    ) {
        // One line per correspondence: id, formatted time, "to" or "from" by direction,
        // counterpart and account.
        items.forEach { c ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${c.id} · ${fmt.format(Date(c.at))} · ${
                        if (c.direction == Correspondence.Direction.OUT) "to" else "from"
                    } ${c.counterpart} · ${c.account}",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f)
                )
                // onOpenMail returning false, as the default handler always does, sets the shared
                // message on the register screen.
                TextButton(onClick = {
                    if (!onOpenMail(c.messageId, c.ref)) message.value = "That mail isn't on this PC."
                }) { Text("Open") }
            }
            // Notes, such as close and reopen reasons, are shown only when not blank.
            if (c.note.isNotBlank())
                Text("Note: ${c.note}", style = MaterialTheme.typography.labelSmall)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = note.value, onValueChange = { note.value = it },
                label = { Text(if (closed) "Reason to reopen" else "Reason to close") },
                singleLine = true, modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(8.dp))
            // The button requires a non-blank reason. closed decides whether it reopens or closes.
            // The version bump on success makes RegisterScreen re-read the register, which
            // recomputes closed from the new last item.
            Button(
                onClick = {
                    // A failed register update keeps the reason and shows a message; the field is cleared and the list refreshed only on success.
                    runCatching {
                        if (closed) Refs.register.reopen(ref, note.value, AppData.user)
                        else Refs.register.close(ref, note.value, AppData.user)
                    }.onSuccess {
                        note.value = ""; version.value = version.value + 1
                    }.onFailure {
                        message.value = "Couldn't ${if (closed) "reopen" else "close"} $ref: ${it.message ?: it}"
                    }
                },
                enabled = note.value.isNotBlank()
            ) { Text(if (closed) "Reopen" else "Close") }
        }
    }
}

/**
 * The example card, drawn at the top of the format settings page, for the current format and its
 * problems.
 */
@Composable
private fun ColumnScope.ReferencesCard(problems: List<String>, format: RefFormat) {
    Column(Modifier.padding(16.dp)) {
        Text("Example", style = MaterialTheme.typography.labelMedium)
        // Sample reference preview, shown only while the format has no problems; empty if rendering fails
        AnimatedVisibility(problems.isEmpty()) {
            // The sample uses counter 123, department "OPS", the current time and Refs.shortCode
            // as the site.
            val s = runCatching { format.render(123, System.currentTimeMillis(), "OPS", Refs.shortCode) }.getOrDefault("")
            Text(s, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.headlineMedium)
        }
        // Each problem is listed in the error colour; while any exist, the sample is hidden and
        // Save stays disabled.
        problems.forEach { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
