package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.net.PairingInvite
import com.dalrerio.mail.core.plan.PlanTier
import com.dalrerio.mail.core.plan.Profile
import com.dalrerio.mail.core.plan.ProfileDetails
import com.dalrerio.mail.core.plan.Trial

// Last wizard step: lists the chosen profile, plan and entered details before finishing.
@Composable
private fun ReviewStep(
    profile: Profile,
    values: Map<String, String>,
    plan: PlanTier,
    error: String?,
    joining: Boolean,
    onBack: () -> Unit,
    onFinish: () -> Unit,
) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text(
            "Profile: ${profile.label}" + (if (joining) " (crew or staff PC)" else ""),
            style = MaterialTheme.typography.titleMedium,
        )
        // The trial length is worked out from the profile and the current clock on every
        // recomposition, so it can change if the screen stays open.
        Text("Plan: ${plan.label} (${Trial.days(profile, System.currentTimeMillis())}-day trial first)")
        Spacer(Modifier.height(8.dp))
        if (joining) {
            // A missing or unparseable invite still renders: the host shows blank and the port
            // falls back to 7420, so this line never blocks review.
            val invite = PairingInvite.parse(values["joinInvite"] ?: "")
            Text(
                "Joins the ${profile.mainAdmin}'s network as ${values["memberLogin"] ?: ""} " +
                    "(hub ${invite?.host ?: ""}:${invite?.port ?: 7420})",
                style = MaterialTheme.typography.bodyMedium,
            )
            // A joining PC shows just name and email here; blank ones are left out.
            values["name"]?.takeIf { it.isNotBlank() }?.let {
                Text("Name: $it", style = MaterialTheme.typography.bodyMedium)
            }
            values["email"]?.takeIf { it.isNotBlank() }?.let {
                Text("Email: $it", style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            // Only the chosen profile's fields are listed, in that profile's field order; blank or
            // absent values are skipped.
            ProfileDetails.fieldsFor(profile).forEach { f ->
                values[f.key]?.takeIf { it.isNotBlank() }?.let {
                    Text("${f.label}: $it", style = MaterialTheme.typography.bodyMedium)
                }
            }
            SetupSummary.organiseLines(values).forEach {
                Text(it, style = MaterialTheme.typography.bodyMedium)
            }
        }
        Text("Backups go to: ${values["backupPlace"] ?: ""}", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        if (joining) {
            Text(
                "Finishing saves this setup and makes the first backup. After the security setup, Eagle Mail opens on the network page: press Join there to pair this PC (an authenticator code is asked for).",
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // Accounts are read during composition; the hint about adding a mail account appears
            // only while no accounts exist.
            Text(
                "Finishing saves this as your setup record and makes the first backup. Every later change is recorded with who made it and when." +
                    (if (Accounts.all().isEmpty()) " Next you add your mail account: Eagle Mail opens Accounts for it." else ""),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // A null error shows nothing; otherwise it sits just above the buttons.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(10.dp))
        NavButtons(onBack, onFinish, "Finish setup")
    }
}
