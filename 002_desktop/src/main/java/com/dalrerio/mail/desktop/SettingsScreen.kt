package com.dalrerio.mail.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The Settings-group sections the menu hides, each with the words a search finds it by. */
internal val SETTING_LINKS = listOf(
    SettingLink(Section.ACCOUNTS, "Accounts", "Mailboxes, their servers, passwords and signatures.",
        "mail mailbox imap smtp server password signature sign in oauth"),
    SettingLink(Section.TEMPLATES, "Templates", "Ready texts and forms for replies.", "reply text form standard letter"),
    SettingLink(Section.RULES, "Rules and sweep", "Sort incoming mail into folders and categories.",
        "filter folder category sort sweep spam block sender"),
    SettingLink(Section.AI, "AI assistant", "Claude key, models, monthly cap and offline AI.",
        "claude anthropic key model cap cost meter offline triage notes brief"),
    SettingLink(Section.SECURITY, "Security", "PIN, authenticator, recovery codes and the admin code.",
        "pin password hello authenticator recovery codes admin relink protection"),
    SettingLink(Section.BACKUPS, "Backups", "Restore points, backups to a USB stick and the restore drill.",
        "backup restore point usb passphrase drill recovery sheet"),
    SettingLink(Section.APPEARANCE, "Appearance", "Theme, light or dark, corners, lettering and density.",
        "look theme colour color dark light night bridge contrast density font type corners surprise"),
    SettingLink(Section.SETUP, "Setup and profile", "The profile and its details, profile folders and the fleet.",
        "profile vessel ship office company switch park another fleet details"),
    SettingLink(Section.PRICING, "Plans and pricing", "What each plan costs and what it adds.",
        "price pricing plan tier add-on cost upgrade"),
    SettingLink(Section.LICENCE, "Licence", "Trial days, the licence file, seats and renewal.",
        "licence license trial seat renew renewal expiry key file"),
)

/** The links whose title, line or words hold every word of [query]; all of them for a blank query. */
internal fun settingLinks(query: String): List<SettingLink> {
    val words = query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
    return SETTING_LINKS.filter { l ->
        val hay = "${l.title} ${l.about} ${l.words}".lowercase()
        words.all { it in hay }
    }
}

/** The Settings hub: a searchable list of links to the settings pages. */
@Composable
fun SettingsScreen(go: (Section) -> Unit) {
    var query by remember { mutableStateOf("") }
    val profile = AppData.profile
    Column(Modifier.verticalScroll(rememberScrollState())) {
        PageTitle("Settings")
        OutlinedTextField(query, { query = it }, label = { Text("Search settings") },
            singleLine = true, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp))
        val links = settingLinks(query).filter { it.section.shownFor(profile) }
        if (links.isEmpty()) Text("No setting matches \"$query\".")
        links.forEach { l ->
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { go(l.section) }) {
                Column(Modifier.padding(12.dp)) {
                    Text(l.title, fontWeight = FontWeight.SemiBold)
                    Text(l.about, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
