/*
 * Two Compose steps of a setup wizard work the same way: chips or cards write straight into the
 * caller's mutable values map, and a local shown map holds the problem messages from
 * SetupPages.problems. Continue recomputes those problems and calls onNext only when there are
 * none. OrganiseStep also moves focus to the chip row of the first failing field. PlanStep picks
 * its tier list from the profile and staff count and reports picks through onPick.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.plan.OrgKinds
import com.dalrerio.mail.core.plan.PlanGate
import com.dalrerio.mail.core.plan.PlanTier
import com.dalrerio.mail.core.plan.Profile
import com.dalrerio.mail.core.plan.SetupPages

// Setup wizard steps: the organisation kind and link chip rows, and the plan tier cards with
// the features each tier adds.
@Composable
private fun OrganiseStep(
    profile: Profile,
    values: MutableMap<String, String>,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    // Maps field key to message; chip clicks drop only their own keys, so other problems stay
    // visible until the next Continue.
    val shown = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val focusOn = remember { mutableStateOf<String?>(null) }
    // Attached only to the first chip of each row, so a focus request lands at the start of that
    // row.
    val orgFocus = remember { FocusRequester() }
    val linkFocus = remember { FocusRequester() }
    val domain = values["adminEmail"].orEmpty().substringAfter('@').substringBefore('/')
    // Page 2 field keys in page order, used to decide which row gets focus.
    val keys = SetupPages.fields(profile, 2).map { it.key }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OrgKinds.ALL.forEach { k ->
            FilterChip(
                selected = values["orgKind"] == k.id,
                modifier = if (k == OrgKinds.ALL.first()) Modifier.focusRequester(orgFocus) else Modifier,
                onClick = {
                    // Picking a kind also fills in its default departments for the domain
                    values["orgKind"] = k.id
                    values["departments"] = OrgKinds.departmentsText(k, domain)
                    shown.value = shown.value - "orgKind" - "departments"
                },
                label = { Text(k.label) },
            )
        }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        SetupPages.Link.entries.forEach { l ->
            FilterChip(
                selected = values["link"] == l.name,
                modifier = if (l == SetupPages.Link.entries.first()) Modifier.focusRequester(linkFocus) else Modifier,
                onClick = { values["link"] = l.name; shown.value = shown.value - "link" },
                label = { Text(l.label) },
            )
        }
    }
    // Messages appear in the map's own iteration order, one Text each.
    shown.value.values.forEach { Text(it, color = MaterialTheme.colorScheme.error) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = onBack) { Text("Back") }
        // Keys other than orgKind, departments and link still set focusOn but request no focus.
        Button(
            onClick = {
                val problems = SetupPages.problems(profile, values)
                shown.value = problems
                // Focus the first field, in page order, that has a problem
                focusOn.value = keys.firstOrNull { problems.containsKey(it) }
                when (focusOn.value) {
                    "orgKind", "departments" -> orgFocus.requestFocus()
                    "link" -> linkFocus.requestFocus()
                }
                if (problems.isEmpty()) onNext()
            },
        ) { Text("Continue") }
    }
}

@Composable
private fun PlanStep(
    profile: Profile,
    values: MutableMap<String, String>,
    plan: PlanTier,
    onPick: (PlanTier) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    val shown = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // True only when the staff entry resolves to 0; a missing entry is passed as an empty string.
    val modest = com.dalrerio.mail.core.company.CompanySize.resolve(values["staff"].orEmpty(), null) == 0
    // FREE_TEAM is offered only for non-commercial profiles with modest staff, and PRO is always
    // the first card.
    val choices = if (profile == Profile.COMMERCIAL || !modest) listOf(PlanTier.PRO, PlanTier.STARTER)
                  else listOf(PlanTier.PRO, PlanTier.FREE_TEAM, PlanTier.STARTER)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        choices.forEach { t ->
            Card(onClick = { onPick(t) }) {
                Column(Modifier.padding(16.dp)) {
                    Text(t.label, style = MaterialTheme.typography.titleMedium)
                    // Features gained over the tier listed before this one (over FREE for the first)
                    val below = choices.getOrNull(choices.indexOf(t) - 1) ?: PlanTier.FREE
                    // For the list [PRO, FREE_TEAM, STARTER] this compares PRO with FREE,
                    // FREE_TEAM with PRO and STARTER with FREE_TEAM; the first card falls back to
                    // FREE either way.
                    val adds = PlanGate.gained(if (t == choices.first()) PlanTier.FREE else below, t)
                    // A tier that gains nothing shows only its label.
                    if (adds.isNotEmpty()) {
                        Text(adds.joinToString(", ") { it.label }, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = onBack) { Text("Back") }
        // Problems are recomputed on each press, and the step advances only when none remain.
        Button(
            onClick = {
                shown.value = SetupPages.problems(profile, values)
                if (shown.value.isEmpty()) onNext()
            },
        ) { Text("Continue") }
    }
}
