package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.net.PairingInvite
import com.dalrerio.mail.core.plan.PlanTier
import com.dalrerio.mail.core.plan.Profile
import com.dalrerio.mail.core.plan.SetupBackup
import com.dalrerio.mail.core.plan.SetupRecord
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

@Composable
private fun MailStep(onBack: () -> Unit, onNext: () -> Unit) {
    var added by remember { mutableStateOf(Accounts.all().isNotEmpty()) }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        if (added) {
            Text("Mailbox added: ${Accounts.all().firstOrNull()?.email ?: ""}. You can add more later under Accounts.", style = MaterialTheme.typography.bodyMedium)
        } else {
            Text("Add the mailbox you read and send from. You can skip this and add it later under Accounts.", style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(8.dp))
            // Re-reads the account list rather than trusting the callback, so a failed add leaves
            // the step unchanged.
            AddAccount { added = Accounts.all().isNotEmpty() }
        }
        Spacer(Modifier.height(10.dp))
        NavButtons(onBack, onNext, if (added) "Next" else "Skip for now")
    }
}

/** Create the setup or join this computer, then make a first backup. */
private fun finish(profile: Profile, values: Map<String, String>, plan: PlanTier, passphrase: String, joining: Boolean = false) {
    val place = values["backupPlace"].orEmpty()
    // Enforce the backup rules before anything is written.
    val blocked = SetupBackup.problems(passphrase, passphrase, place, BackupPlace.writable(place))
    // Throws IllegalArgumentException with only the first problem, before any setup or file is
    // written.
    require(blocked.isEmpty()) { "Backups: ${blocked.values.first()}. Go back to the Backups step." }

    val invite = if (joining) {
        // An unparseable invitation fails here too, since parse returning null is treated like a
        // missing one.
        PairingInvite.parse(values["joinInvite"].orEmpty()) ?: error("The invitation is missing. Go back to the Join step.")
    } else null
    // Minus binds as written: the join keys and the raw backupPlace are dropped, then plan and the
    // trimmed-to-empty place are added back, so a missing backupPlace is stored as "".
    val clean = values - setOf("backupPlace", "joinInvite", "joinHost") + mapOf("plan" to plan.name, "backupPlace" to place)
    // When a setup already exists, creation is skipped but the first backup below still runs.
    if (!AppData.isSetUp) {
        if (invite != null) {
            // A second computer joins: its setup is created and the invitation is kept for pairing.
            AppData.setup.create(profile, values["memberLogin"] ?: "member", clean, true)
            Net.pendingInvite = invite
        } else {
            AppData.setup.create(profile, values["adminEmail"] ?: values["masterEmail"] ?: values["email"] ?: "admin", clean)
            SetupApply.organise()
        }
    }
    // The backup is made after the setup exists.
    BackupPlace.folder = place
    // Day-only stamp, so a second finish on the same day uses the same file name.
    val date = SimpleDateFormat("yyyy-MM-dd").format(Date())
    Backups.export(File(place, "EagleMail-first-backup-$date.eaglebak"), passphrase.toCharArray(), "First backup, made at setup")
}
