package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.plan.ClientWords
import com.dalrerio.mail.core.plan.SetupHelper

/** Settings › Setup and profile: the profile and its details, the profile folders (park this one,
 *  start another, switch back) and the fleet row of the setup helper. */
@Composable
fun SetupScreen(go: (Section) -> Unit) {
    val admin = LocalAdmin.current
    val profile = AppData.profile
    val details = remember { AppData.setup.current().filterValues { it.isNotBlank() } }
    var keepAs by remember { mutableStateOf(Profiles.currentName()) }
    var fleet by remember { mutableStateOf(details["fleet"].orEmpty()) }
    var message by remember { mutableStateOf<String?>(null) }
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        PageTitle("Setup and profile")
        Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp)) { ProfileCardContent(profile) } }
        Text("Details", style = MaterialTheme.typography.titleMedium)
        details.filterKeys { it != "fleet" }.forEach { (k, v) -> Text("$k: $v", style = MaterialTheme.typography.bodySmall) }
        OutlinedButton(onClick = { go(Section.DETAILS) }) { Text("Change the details") }

        Text("Profile folders", style = MaterialTheme.typography.titleMedium)
        Text("Open now: ${Profiles.currentName()}. A parked profile keeps its mail and settings; " +
            "Eagle Mail restarts to switch.", style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(keepAs, { keepAs = it }, singleLine = true,
            label = { Text("Park this profile as") }, modifier = Modifier.width(320.dp))
        Profiles.parked().forEach { name ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(name, Modifier.weight(1f))
                OutlinedButton(onClick = {
                    admin.run("Switching to the profile $name") { Profiles.switchTo(name, keepAs) }
                }) { Text("Switch to it") }
            }
        }
        Button(onClick = { admin.run("Starting another profile") { Profiles.startAnother(keepAs) } }) {
            Text("Start another profile")
        }

        val fleetRow = SetupHelp.rows().firstOrNull { it.step.key == SetupHelper.Keys.FLEET }
        if (fleetRow != null || (Section.FLEET.shownFor(profile) && ClientWords.of(profile).shipping)) {
            Text("Fleet", style = MaterialTheme.typography.titleMedium)
            fleetRow?.let { HelperRow(it) { go(Section.FLEET) } }
            OutlinedTextField(fleet, { fleet = it }, label = { Text("One vessel a line: name, IMO, flag") },
                modifier = Modifier.fillMaxWidth())
            OutlinedButton(onClick = {
                admin.run("Changing the fleet list") {
                    AppData.setup.change(AppData.user, "fleet", fleet, "Fleet list changed in Setup")
                    message = "${Fleet.listed().size} vessels listed."
                }
            }) { Text("Save the fleet list") }
        }
        message?.let { CueOn(it); Text(it, color = MaterialTheme.colorScheme.primary) }
    }
}
