package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.plan.OrgKinds
import com.dalrerio.mail.core.plan.Profile
import com.dalrerio.mail.core.plan.SetupPages

@Composable
private fun OrganiseStep(
    profile: Profile, values: Map<String, String>, onBack: () -> Unit, onNext: () -> Unit
) {
    // Recomputed only when profile changes. The order of parts is the order of fields on screen.
    val parts = remember(profile) { SetupPages.partsFor(profile) }

    // Errors to show, by field key.
    val shown = remember { mutableStateOf(mapOf<String, String>()) }

    val keys = listOf("orgKind", "orgKindOther", "shipTime", "masterName", "crew", "departments", "fleet")
    // Created once and never rebuilt, since keys is fixed. A key missing from keys has no
    // requester, so focusing it does nothing.
    val focus = remember { keys.associateWith { FocusRequester() } }

    // Field to focus next; the effect below requests focus whenever it changes.
    val focusOn = remember { mutableStateOf<String?>(null) }
    // Keyed on the field key, so setting the same key again does not request focus a second time;
    // the value has to change first.
    LaunchedEffect(focusOn.value) {
        focusOn.value?.let { focus[it]?.requestFocus() }
    }

    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text(
            "Fields marked * are required. Lists take one item per line, " +
                "with commas between the parts.",
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(12.dp))

        for (part in parts) {
            when (part) {
                // Organisation kind, with its hint or error below the choices.
                SetupPages.Part.KIND -> {
                    val domain = listOf("adminEmail", "email")
                        .firstNotNullOfOrNull { values[it]?.substringAfter('@', "")?.takeIf(String::isNotBlank) }
                        .orEmpty().lowercase()
                    Text("What kind of organisation is it? *", style = MaterialTheme.typography.titleSmall)
                    Text(
                        "Eagle Mail starts with the departments and shared mailboxes " +
                            "such an organisation usually has. Change any of them below.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        organiseDomainRow(values, domain, shown, this)
                    }
                    val chosen = OrgKinds.byId(values["orgKind"])
                    // A shown error replaces the kind's examples. With no error and no kind
                    // chosen, the line is empty.
                    val hint = shown.value["orgKind"]
                        ?: chosen?.let { "${it.examples}. Main admin: ${it.mainAdmin}." }.orEmpty()
                    Text(
                        hint,
                        color = if (shown.value.containsKey("orgKind")) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )

                    Spacer(Modifier.height(8.dp))
                    // The description field appears only for "other". Its focus requester exists
                    // either way, because orgKindOther is in keys.
                    if (values["orgKind"] == "other") OrganiseStepField(
                        values, focus, shown, key = "orgKindOther",
                        label = "What does your organisation do? *",
                        hint = "A few words, for example: Dairy cooperative, Film " +
                            "studio, Temple trust. Shown on the profile and in the records."
                    )
                    Spacer(Modifier.height(4.dp))
                }
                SetupPages.Part.LINK -> {
                    Text(
                        "How does the vessel connect? *",
                        style = MaterialTheme.typography.titleSmall
                    )
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OrganiseStepLinkRow(values, shown, this)
                    }
                    // Matched by enum name, so a missing or unknown value gives no hint.
                    val chosen = SetupPages.Link.entries.firstOrNull { it.name == values["link"] }
                    val hint = shown.value["link"]
                        ?: chosen?.let {
                            // The dataLean text starts with ". ", so a hint of "Satellite" becomes
                            // "Satellite. Eagle Mail will check mail hourly…".
                            it.hint + if (it.dataLean)
                                ". Eagle Mail will check mail hourly and hold back " +
                                    "pictures until you ask." else ""
                        }.orEmpty()
                    Text(
                        hint,
                        color = if (shown.value.containsKey("link")) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(12.dp))
                }
                SetupPages.Part.SHIP_TIME -> OrganiseStepField(
                    values, focus, shown, "shipTime", "Ship's time *",
                    hint = "For example UTC+5:30. Shown beside the PC's clock and used in the records.",
                )
                SetupPages.Part.MASTER -> OrganiseStepField(
                    values, focus, shown, "masterName", "Master's name *",
                    hint = "The Master holds ID #1 on the ship network and " +
                        "approves outside mail.",
                )
                SetupPages.Part.CREW -> OrganiseStepField(
                    values, focus, shown, "crew", "Crew IDs (optional)",
                    hint = "One per line: login, name, rank. For example: " +
                        "chiefoff, the officer's name, Chief Officer. " +
                        "Made when this PC starts the ship network.",
                    multi = true
                )
                SetupPages.Part.DEPARTMENTS -> OrganiseStepField(
                    values, focus, shown, "departments", "Departments and desks *",
                    hint = "One per line: code, name, shared mailbox (optional). " +
                        "For example: OPS, Operations, ops@company.com",
                    multi = true
                )
                SetupPages.Part.FLEET -> OrganiseStepField(
                    values, focus, shown, "fleet", "Fleet vessels (optional)",
                    hint = "One per line: vessel name, IMO number, flag. For example: " +
                        "MV Example, its IMO number, Panama",
                    multi = true
                )
            }
        }

        Spacer(Modifier.height(8.dp))
        // Receives keys, the error map and the focus target together with onNext, rather than
        // calling onNext directly.
        NavButtons(onBack, onNext = {
            organiseStepNext(profile, values, keys, onNext, shown, focusOn)
        })
    }
}
