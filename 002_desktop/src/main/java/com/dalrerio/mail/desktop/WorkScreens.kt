package com.dalrerio.mail.desktop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.plan.Feature
import com.dalrerio.mail.core.plan.PlanGate
import com.dalrerio.mail.core.ref.RefFormat
import com.dalrerio.mail.core.ref.RefPart

/**
 * The Reference IDs settings page: compose the format from pieces — each row toggles a part, and Save
 * stores the new format. Mail with IDs in an older format is still recognised.
 */
@Composable
fun ReferencesScreen() {
    // Read once per screen instance, so a later change to Refs.series does not reset the edits
    // below.
    val current = remember { Refs.series.format }
    // Current pieces → editable state.
    val chosen = remember {
        mutableStateOf(
            current.parts.map {
                when (it) {
                    is RefPart.Fixed -> Piece.FIXED
                    RefPart.Site -> Piece.SITE
                    RefPart.Department -> Piece.DEPT
                    // Both year widths map to one piece; the width is kept separately in year4.
                    RefPart.Year2, RefPart.Year4 -> Piece.YEAR
                    RefPart.Month -> Piece.MONTH
                    is RefPart.Number -> Piece.NUMBER
                }
            }.toSet()
        )
    }
    // Only the first fixed part is edited. With no fixed part, the text field starts from
    // Refs.shortCode so switching FIXED on has a value.
    val initialFixed = current.parts.filterIsInstance<RefPart.Fixed>().firstOrNull()?.text ?: Refs.shortCode
    val fixed = remember { mutableStateOf(initialFixed) }
    val year4 = remember { mutableStateOf(current.parts.contains(RefPart.Year4)) }
    // Six digits is used when the current format has no counter.
    val digits = remember { mutableStateOf((current.parts.firstOrNull { it is RefPart.Number } as? RefPart.Number)?.digits ?: 6) }
    val separator = remember { mutableStateOf(current.separator) }
    val check = remember { mutableStateOf(current.checkChar) }
    // Holds the last save message. Every edit sets it back to null, which hides the message.
    val saved = remember { mutableStateOf<String?>(null) }

    fun buildFormat(): RefFormat = RefFormat(
        parts = Piece.entries.filter { it in chosen.value }.map {
            when (it) {
                // The field shows raw input, but the stored text is trimmed and upper-cased.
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

    // Rebuilt on every recomposition, so the preview, the problem check and Save's enabled state
    // always reflect the current choices.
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
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp)) {
                Text(AppConfig.brandName.uppercase(), style = MaterialTheme.typography.labelMedium)
                // The preview uses sequence 287 and the current time, so it shows a realistic ID
                // rather than the first one.
                Text(format.formatFor(seq = 287, issuedMs = System.currentTimeMillis()), style = MaterialTheme.typography.titleLarge)
                Text("typed into a tracked mail", style = MaterialTheme.typography.labelSmall)
            }
        }

        Spacer(Modifier.height(12.dp))
        Text("Parts", style = MaterialTheme.typography.titleMedium)
        for (piece in Piece.entries) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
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
                    // The digit choices show whether or not NUMBER is ticked, limited to 4 to 8
                    // digits.
                    Piece.NUMBER -> {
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
        // The restart rule shown follows the pieces chosen. YEAR with MONTH restarts monthly, YEAR
        // alone restarts yearly, and no YEAR never restarts.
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
        // A plan check that throws counts as not allowed, so this notice shows and Save stays
        // disabled.
        if (!canCustomise) Text(
            "Reference IDs in your own format come with the Business plan. On this plan new mail uses the default format.",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error,
        )
        // Save needs the plan feature, a format with no problems, and a format different from the
        // active one.
        Button(
            onClick = {
                admin.run("Changing the reference ID format") {
                    val id = Repositories.addRefSeries(format.source())
                    // Refs.series is read only after AppData.signal(). The message then checks
                    // whether the active series has the id just added, instead of assuming the
                    // switch happened.
                    AppData.signal()
                    val series = Refs.series
                    val picked = series.format
                    // The success example uses sequence 1, because a newly saved format starts
                    // numbering at 1.
                    saved.value = if (series.id == id)
                        "Saved. Next mail you carry gets ${picked.formatFor(seq = 1, issuedMs = System.currentTimeMillis())}."
                    else "Saved, but not switched over yet. Check the pieces above."
                }
            },
            enabled = canCustomise && problems.isEmpty() && format != Refs.series.format,
        ) { Text("Save") }
        AnimatedVisibility(visible = saved.value != null) {
            // The empty-string fallback covers recompositions while saved is null.
            Text(saved.value ?: "", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** The pieces the format builder knows how to assemble. */
private enum class Piece(val label: String) {
    FIXED("The letters you set at install"),
    SITE("Your branch code"),
    DEPT("Your department"),
    YEAR("The year"),
    MONTH("The month"),
    NUMBER("The counter"),
}
