package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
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
import com.dalrerio.mail.core.plan.PlanGate
import com.dalrerio.mail.core.plan.Pricing

/** Settings › Plans and pricing: the price list for this profile, what each plan adds over the
 *  plan in use, and the add-ons. */
@Composable
fun PricingScreen() {
    val profile = AppData.profile
    val tier = AppData.tier()
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        PageTitle("Plans and pricing")
        Text("In use: ${tier.label}. A ${profile.label} needs at least ${profile.minimumTier.label}.",
            style = MaterialTheme.typography.bodySmall)
        Pricing.ROWS.filter { it.tier.atLeast(profile.minimumTier) }.forEach { row ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text("${row.tier.label}  ·  ${row.usd} (${row.inr}) ${row.unit}".trim(), fontWeight = FontWeight.SemiBold)
                    val gained = PlanGate.gained(tier, row.tier)
                    Text(
                        if (row.tier == tier) "Your plan."
                        else if (gained.isEmpty()) "Nothing beyond your plan."
                        else "Adds: " + gained.joinToString(", ") { it.label },
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        Text("Add-ons", style = MaterialTheme.typography.titleMedium)
        Pricing.ADD_ONS.forEach { a ->
            Text("${a.name}  ·  ${a.usd} (${a.inr}) ${a.unit}", fontWeight = FontWeight.Medium)
            Text(a.note, style = MaterialTheme.typography.bodySmall)
        }
    }
}
