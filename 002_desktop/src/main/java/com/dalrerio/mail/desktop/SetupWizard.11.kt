package com.dalrerio.mail.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.backup.Backup
import com.dalrerio.mail.core.net.Discovery
import com.dalrerio.mail.core.plan.Profile
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun LazyGridScope.profileGridItems(
    selected: Profile?,
    onPick: (Profile) -> Unit,
) {
    // A true key sorts after false, so descending puts SINGLE first; the sort is stable, so the
    // other profiles keep their declared order.
    val ordered = Profile.entries.sortedByDescending { it == Profile.SINGLE }
    items(ordered) { p ->
        Card(
            Modifier.fillMaxWidth().clickable { onPick(p) },
            border = if (p == selected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
        ) {
            Column(Modifier.padding(14.dp)) {
                Text("${p.emoji} ${p.title}", style = MaterialTheme.typography.titleMedium)
                Text(p.pitch, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

private fun restorePassChanged(pass: MutableState<String>, note: MutableState<String?>, s: String) {
    setRestorePass(pass, s)
    // A new passphrase clears the last restore message.
    setRestoreNote(note, null)
}

private fun RowScope.restoreSubmit(
    file: MutableState<File?>,
    note: MutableState<String?>,
    pass: MutableState<String>,
    focus: FocusRequester,
    restoreStaged: MutableState<Boolean>,
) {
    // The file is checked before the passphrase, so only one prompt shows at a time.
    val f = restoreStepFile(file)
    when {
        f == null ->
            setRestoreNote(note, "Choose the backup file first.")
        restoreStepPass(pass).isEmpty() -> {
            setRestoreNote(note, "Type the passphrase.")
            // Put the cursor back in the passphrase field; a failure to focus is ignored.
            runCatching { focus.requestFocus() }
        }
        else -> {
            // Any failure, whether reading the file or staging it, ends in the same message, so a
            // wrong passphrase and a damaged file look alike.
            val msg = runCatching {
                Backups.stage(
                    f.readBytes(),
                    restoreStepPass(pass).toCharArray(),
                )
            }.fold(
                onSuccess = { h: Backup.Header ->
                    // The staged backup is applied on the next start.
                    setRestoreStaged(restoreStaged, true)
                    "The backup from " +
                        SimpleDateFormat("d MMM yyyy HH:mm").format(Date(h.createdAt)) +
                        " is ready. Eagle Mail closes now; open it again to finish."
                },
                onFailure = {
                    "That passphrase does not open this backup (BAK-002), or the file is damaged."
                },
            )
            setRestoreNote(note, msg)
        }
    }
}

private fun joinInviteChanged(
    inviteText: MutableState<String>,
    shown: MutableState<Map<String, String>>,
    s: String,
) = setJoinInviteText(inviteText, s.trim()).also {
    // Editing the field clears its note, so a stale hint does not stay after the input changes.
    setJoinShown(shown, joinShown(shown) - "invite")
}

@Composable
private fun joinInviteNote(shown: MutableState<Map<String, String>>) {
    JoinNote(
        shown,
        "invite",
        "Paste the whole invitation; it carries the address, your login ID and the code.",
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.joinHubChips(
    scope: CoroutineScope,
    boss: String,
    onProfile: (Profile) -> Unit,
    profile: Profile?,
    finding: MutableState<Boolean>,
    shown: MutableState<Map<String, String>>,
    found: MutableState<List<com.dalrerio.mail.core.net.Discovery.Found>>,
    host: MutableState<String>,
) {
    // Look for hubs announcing themselves on the local network.
    OutlinedButton(
        enabled = !joinFinding(finding),
        onClick = {
            setJoinFinding(finding, true)
            setJoinShown(shown, joinShown(shown) - "invite")
            scope.launch {
                // The finally resets the busy flag even when the search throws; the failure then
                // leaves the coroutine, and the found list and notes stay as they were.
                val hubs: List<Discovery.Found> = try {
                    Discovery.find(Discovery.HUB_SERVICE_TYPE)
                } finally {
                    setJoinFinding(finding, false)
                }
                setJoinFound(found, hubs)
                // A single hub is picked at once; with several, the user chooses from the chips
                // below.
                when {
                    hubs.isEmpty() ->
                        setJoinShown(shown, joinShown(shown) + ("invite" to "No hub announces itself on this network. Ask the $boss for the invitation."))
                    hubs.size == 1 ->
                        joinPickFound(onProfile, profile, host, hubs[0])
                    else ->
                        setJoinShown(shown, joinShown(shown) + ("invite" to "Choose which hub to join."))
                }
            }
        },
    ) { Text(if (joinFinding(finding)) "Looking…" else "Find the hub on this network") }
    // A chip shows as selected only while the host field holds exactly "host:port" for that hub.
    joinFound(found).forEach { f ->
        FilterChip(
            selected = joinHost(host) == "${f.host}:${f.port}",
            onClick = { joinPickFound(onProfile, profile, host, f) },
            label = { Text("${f.network} (${f.host})") },
        )
    }
}

private fun joinHostChanged(
    host: MutableState<String>,
    shown: MutableState<Map<String, String>>,
    s: String,
) = setJoinHost(host, s.trim()).also {
    setJoinShown(shown, joinShown(shown) - "invite")
}

private fun joinLoginChanged(
    loginId: MutableState<String>,
    shown: MutableState<Map<String, String>>,
    s: String,
) = setJoinLoginId(loginId, s.lowercase().trim()).also {
    setJoinShown(shown, joinShown(shown) - "login")
}

@Composable
private fun joinLoginNote(boss: String, shown: MutableState<Map<String, String>>) {
    JoinNote(
        shown,
        "login",
        "As the $boss made it, for example bosun",
    )
}

private fun joinCodeChanged(
    code: MutableState<String>,
    shown: MutableState<Map<String, String>>,
    s: String,
) = setJoinCode(code, s.uppercase().filter { it.isLetterOrDigit() }.take(10)).also {
    setJoinShown(shown, joinShown(shown) - "code")
}
