package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.plan.ProfileDetails

/** Saves the changed details one field at a time through the setup record, which checks each
 *  field and keeps the old value; returns the problems by field, empty when all were saved. */
fun saveDetails(values: Map<String, String>, reason: String, by: String = AppData.user): Map<String, String> {
    val problems = ProfileDetails.problems(AppData.profile, values)
    if (problems.isNotEmpty()) return problems
    return values.mapNotNull { (k, v) ->
        runCatching { AppData.setup.change(by, k, v.trim(), reason) }.exceptionOrNull()?.let { k to (it.message ?: "Not saved") }
    }.toMap()
}

/** The profile details (company, vessel or person) as the setup recorded them, editable. */
@Composable
fun DetailsScreen() {
    val profile = remember { AppData.profile }
    val fields = remember(profile) { ProfileDetails.fieldsFor(profile) }
    val saved = remember { mutableStateOf(0) }
    val values = remember(saved.value) { AppData.setup.current().let { c -> fields.associate { it.key to c[it.key].orEmpty() } }.toMutableMap() }
    val edits = remember(saved.value) { fields.associate { it.key to mutableStateOf(values[it.key].orEmpty()) } }
    val reason = remember { mutableStateOf("") }
    val problems = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val admin = LocalAdmin.current
    Column(Modifier.verticalScroll(rememberScrollState())) {
        PageTitle("Profile details")
        Text("${profile.label} profile. Every change is kept in the setup record with its reason.",
            style = MaterialTheme.typography.bodySmall)
        // A certificate running out or overdue is told here too; the certificates are kept on their own page.
        ProfileDesk.banner()?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        fields.forEach { f ->
            val s = edits.getValue(f.key)
            OutlinedTextField(s.value, { s.value = it }, label = { Text(f.label + if (f.required) " *" else "") },
                supportingText = { Text(problems.value[f.key] ?: f.hint) }, isError = f.key in problems.value,
                singleLine = true, modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp))
        }
        OutlinedTextField(reason.value, { reason.value = it }, label = { Text("Reason for the change") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Button(onClick = {
            val changed = edits.mapValues { it.value.value }.filter { (k, v) -> v.trim() != values[k] }
            admin.run("Changing the profile details") {
                problems.value = saveDetails(values + changed, reason.value)
                if (problems.value.isEmpty()) { saved.value++; reason.value = "" }
            }
        }) { Text("Save") }
    }
}
