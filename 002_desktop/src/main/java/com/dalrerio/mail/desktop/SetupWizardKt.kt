package com.dalrerio.mail.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.plan.PlanTier
import com.dalrerio.mail.core.plan.Profile
import com.dalrerio.mail.core.plan.Region
import com.dalrerio.mail.core.plan.RegionRule

// The plan-selection step: a note about the trial, a region note when a flag
// is given, a scrolling list of plan cards, followed by the back and next buttons.
@Composable
private fun PlanStep(
    profile: Profile,
    values: Map<String, String>,
    plan: PlanTier,
    onPick: (PlanTier) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    // Only plans that fit this profile are offered.
    val choices = PlanTier.entries
        .filterNot { it == PlanTier.FULL }
        .filter { it.atLeast(profile.minimumTier) }

    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text(
            "Every new setup starts with a trial: 30 days for a company or " +
                "vessel, 14 days for a personal profile. Choose the plan you " +
                "expect to use; you can buy it from the Licence page any time.",
        )
        // A flag made only of blanks counts as no flag, so the region note is shown only for a
        // real flag value.
        val flag = values["flag"]?.takeIf { it.isNotBlank() }
        if (flag != null) {
            // Only Region.INDIA gets its own wording; every other region the rule returns is shown
            // as the International price list.
            val region = RegionRule.forVessel(flag)
            Spacer(Modifier.height(8.dp))
            Text(
                if (region == Region.INDIA) "Indian flag: the India price list applies."
                else "Flag $flag: the International price list applies.",
                style = MaterialTheme.typography.labelLarge,
            )
        }
        Spacer(Modifier.height(10.dp))
        // Cards come from choices, which leave out FULL and any tier below the profile's minimum.
        // If nothing is left, no cards appear.
        for (t in choices) {
            // The highlighted border marks the plan passed in by the caller. A click only reports
            // the pick through onPick and does not move to the next step.
            Card(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
                    .clickable { onPick(t) },
                border = if (t == plan) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
            ) {
                Column(Modifier.padding(14.dp)) {
                    Text(PlanCatalog.name(t), fontWeight = FontWeight(700))
                    Text("${PlanCatalog.monthlyUsd(t)}/month")
                    Text(
                        "${t.maxUsers} users · ${t.maxMailboxes} mailboxes" +
                            if (t.mlAiIncluded) " · ML/AI classifier" else "",
                    )
                    // PARTS shows the add-on module note instead of the catalog summary.
                    Text(
                        if (t == PlanTier.PARTS) "One module: add age, banking, CRM, HR and cashbook below."
                        else PlanCatalog.featureSummary(t),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        // The buttons sit inside the scrolling column, so they scroll with the list.
        NavButtons(onBack = onBack, onNext = onNext)
    }
}
