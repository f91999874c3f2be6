package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.mail.Access
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.mail.Provider
import com.dalrerio.mail.core.plan.Feature
import com.dalrerio.mail.core.plan.PlanGate
import com.dalrerio.mail.core.security.MailboxPasskey
import java.awt.FileDialog
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.UUID

/**
 * The desktop passkey desk: this PC's own lock key (held in the vault),
 * import of mailbox passkeys, and the audit trail for governed deletion.
 * Every passkey is checked by [MailboxPasskey] before it touches the
 * account list.
 */
object PasskeyDesk {

    private const val DEVICE_KEY = "device-pass-key"
    private const val OFFICE_KEY = "office-pass-key"

    /** Whether the current plan allows passkeys; false if that can't be read. */
    fun on(): Boolean = runCatching {
        PlanGate.allows(AppData.tier(), AppData.profile, Feature.PASSKEYS)
    }.getOrDefault(false)

    /** This PC's lock key, created once on first use. */
    private val key: MailboxPasskey.StoredKey by lazy {
        // A failed vault read, or a stored value that doesn't split into exactly two dot-separated
        // parts, makes a new pair that replaces whatever was stored.
        val saved = runCatching { Accounts.vault.get(DEVICE_KEY) }.getOrNull()
            ?.split('.')?.takeIf { it.size == 2 }
        val pair = saved?.let { it[0] to it[1] } ?: run {
            val made = MailboxPasskey.StoredKey.newPair()
            Accounts.vault.put(DEVICE_KEY, "${made.first}.${made.second}")
            made
        }
        MailboxPasskey.StoredKey(pair.first, pair.second)
    }

    /** The office this PC chose on its first passkey import. */
    val trustedOfficeKey: String?
        get() = runCatching { Accounts.vault.get(OFFICE_KEY) }.getOrNull()

    /** The request text sent to the office to get a passkey for this PC. */
    fun joinText(): String {
        val email = Accounts.all().firstOrNull { it.access == null }?.email ?: ""
        return "Please add me to our ${ownCompany().ifBlank { "[company]" }} office.\n\nName: ${AppData.user.ifBlank { "[your name]" }}" +
            "\nEmail: ${email.ifBlank { "[your work email]" }}\nPosition: [position]\n\n" +
            MailboxPasskey.deviceKeyBlock(key.publicKey())
    }

    sealed class Step {
        data class Done(val message: String) : Step()
        data class Problem(val why: String) : Step()
        data class ConfirmOffice(val keyCode: String, val company: String) : Step()
    }

    /**
     * Try to install a passkey. The first import happens in two steps
     * so a stranger's key never becomes trusted silently.
     */
    fun install(text: String, trustNew: Boolean = false): Step {
        // Read once, so the check and the first-contact decision below both use the same trusted
        // office.
        val trusted = trustedOfficeKey
        // Any exception thrown while checking becomes an Invalid result, so a bad passkey is
        // reported as a Problem and never escapes as an error.
        val result = runCatching {
            MailboxPasskey.check(
                text = text,
                myDevice = LicenceState.deviceCode,
                key = key,
                trustedOfficeKey = trusted,
                now = MailEngine.trustedNow().toLong(),
            )
        }.getOrElse { MailboxPasskey.Check.Invalid("This passkey couldn't be opened on this PC.") }

        if (result is MailboxPasskey.Check.Invalid) return Step.Problem(result.reason)
        result as MailboxPasskey.Check.Ok

        // With no trusted office, the first call stops here. The caller confirms the key code and
        // calls again with trustNew = true, and only then is the office stored.
        if (trusted == null && !trustNew) {
            // First contact: the office must be confirmed before any
            // of it is believed. Return its key code for that.
            return Step.ConfirmOffice(
                MailboxPasskey.keyCode(result.officeKey),
                result.pass.company,
            )
        }
        val pass = result.pass
        val m = pass.mailbox

        // Does this PC already carry a mailbox this pass could renew?
        val all = Accounts.all()
        // Matching by pass id comes first, then by email ignoring case. A renewal can therefore
        // find its mailbox even if the address changed case.
        val existing = all.firstOrNull { it.access?.passId == pass.id }
            ?: all.firstOrNull { it.email.equals(m.email, ignoreCase = true) }
        val heldAccess = existing?.access
        // A held access with a blank officeKey skips the office comparison.
        if (heldAccess != null) {
            // Only the same office (by key) may renew its own mailbox;
            // a stranger's valid pass addressed to the same email is
            // refused, never merged.
            if (heldAccess.officeKey.isNotBlank() &&
                !MailboxPasskey.samePublicKey(heldAccess.officeKey, result.officeKey)
            ) {
                return Step.Problem("This passkey wasn't made by the office that gave ${m.email}.")
            }
            // A different pass for the same mailbox is a renewal, and
            // renewals are only for passes that last longer.
            if (heldAccess.passId != pass.id && heldAccess.expiresAt >= pass.expiresAt) {
                return Step.Problem("A passkey for ${m.email} that lasts as long is already installed.")
            }
            // Only an identical pass id reaches this line. A different pass that doesn't outlast
            // the held one (for example held 100 against new 100) was already refused above, and
            // new 101 renews.
            if (heldAccess.passId == pass.id) {
                return Step.Problem("This passkey is already installed.")
            }
        }

        // Trust the office on the first import.
        if (trusted == null) Accounts.vault.put(OFFICE_KEY, result.officeKey)

        // An unknown provider name falls back to CUSTOM instead of failing the install.
        val provider = runCatching { Provider.valueOf(m.provider) }
            .getOrDefault(Provider.CUSTOM)
        val account = Account(
            id = existing?.id ?: UUID.randomUUID().toString(),
            provider = provider,
            label = existing?.takeIf { it.access != null }?.label
                ?: ("${pass.company.ifBlank { m.email }}: ${m.email.substringBefore('@')}"),
            email = m.email,
            imapHost = m.imapHost,
            imapPort = m.imapPort,
            smtpHost = m.smtpHost,
            smtpPort = m.smtpPort,
            access = Access(
                passId = pass.id,
                company = pass.company,
                issuedBy = pass.issuedBy.ifBlank { "your administrator" },
                expiresAt = pass.expiresAt,
                canDelete = pass.canDelete,
                officeKey = result.officeKey,
            ),
        )
        // This runs before add, so MailEngine is told to forget this id before the new settings
        // and password are stored.
        MailEngine.forget(account.id)
        Accounts.add(account, result.password)

        // Log the install in this PC's own records; failures are ignored.
        runCatching {
            AppData.records.append("SEC", AppData.user, mapOf(
                "event" to if (heldAccess != null)
                    "Mailbox passkey renewed" else "Mailbox passkey installed",
                "mailbox" to m.email,
                "passkey" to pass.id,
                "canDelete" to pass.canDelete.toString(),
                "until" to pass.expiresAt.toString(),
            ))
        }

        // The expiry is shown in the default locale's date style.
        val until = DateFormat.getDateInstance()
            .format(Date(result.pass.expiresAt))
        return Step.Done(
            buildString {
                append(
                    if (heldAccess != null) "Passkey renewed: ${m.email} until $until."
                    else "${m.email} added by passkey, until $until."
                )
                if (!pass.canDelete) append(" Deleting is turned off by the Director.")
            },
        )
    }

    /** Whether messages may be deleted from the account; true unless its passkey forbids it. */
    fun canDelete(accountId: String?): Boolean =
        Accounts.all().firstOrNull { it.id == accountId }?.access?.canDelete ?: true

    const val NO_DELETE = "Deleting is turned off for this company mailbox by the Director."

    /**
     * Record deletions from passkey-governed mailboxes in this PC's own
     * records; failures are ignored.
     */
    fun auditDelete(items: List<MessageSummary>) {
        // Only mailboxes with passkey access are recorded. Deletions elsewhere leave no entry.
        items.filter { s -> Accounts.all().firstOrNull { it.id == s.accountId }?.access != null }
            .forEach { m ->
                runCatching {
                    AppData.records.append("MDL", AppData.user, mapOf(
                        "mailbox" to m.accountLabel,
                        "folder" to m.folder,
                        "subject" to m.subject,
                        "from" to m.from,
                        "sent" to m.date.toString(),
                        "messageId" to m.messageId,
                    ))
                }
            }
    }
}

/**
 * Desktop card for installing a company mailbox passkey.
 *
 * Nothing is shown while [PasskeyDesk] is switched off.
 */
@Composable
fun PasskeyCard(onChanged: () -> Unit) {
    // Returning before any remember means all card state is dropped while switched off, so
    // switching back on starts from an empty card.
    if (!PasskeyDesk.on()) return
    val admin = LocalAdmin.current
    var showJoin by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var confirm by remember { mutableStateOf<PasskeyDesk.Step.ConfirmOffice?>(null) }
    var same by remember { mutableStateOf(false) }

    fun result(s: PasskeyDesk.Step) {
        // A Problem keeps the typed text and any pending confirmation, so the user can retry
        // without pasting again.
        when (s) {
            is PasskeyDesk.Step.Done -> {
                message = s.message
                // Success clears the text and the confirmation, which hides the trust prompt;
                // onChanged lets the caller refresh.
                text = ""
                confirm = null
                onChanged()
            }
            is PasskeyDesk.Step.Problem -> message = s.why
            is PasskeyDesk.Step.ConfirmOffice -> {
                confirm = s
                // A new confirmation always starts unticked, so a tick left from an earlier office
                // cannot enable the trust button.
                same = false
                message = null
            }
        }
    }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Company mailbox by passkey", style = MaterialTheme.typography.titleMedium)
            Text(
                "Your Director can give this PC a company mailbox without telling you its " +
                    "password. Send them this PC's join code; they send back a passkey that " +
                    "works on this PC only.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            TextButton(onClick = { showJoin = !showJoin }) {
                Text(if (showJoin) "Hide the join code" else "Show this PC's join code")
            }
            if (showJoin) {
                // The remember sits inside the if, so the join code is built again each time it is
                // shown.
                val join = remember { PasskeyDesk.joinText() }
                SelectionContainer {
                    Text(join, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                }
                OutlinedButton(onClick = {
                    Toolkit.getDefaultToolkit().systemClipboard
                        .setContents(StringSelection(join), null)
                    message = "Join code copied. Paste it into a mail to your Director."
                }) { Text("Copy the join code") }
            }

            OutlinedTextField(
                value = text,
                onValueChange = { text = it; message = null; confirm = null },
                modifier = Modifier.fillMaxWidth().height(110.dp),
                label = { Text("Passkey text") },
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Button(
                    onClick = {
                        admin.run("Installing a mailbox passkey") {
                            result(PasskeyDesk.install(text))
                        }
                    },
                    enabled = text.isNotBlank(),
                ) { Text("Install the passkey") }

                OutlinedButton(onClick = {
                    // Loads the passkey text from a file, capped at 64000 characters.
                    val dialog = FileDialog(null as java.awt.Frame?, "Open a passkey", FileDialog.LOAD)
                    dialog.isVisible = true
                    val chosen = dialog.file
                    if (chosen != null) {
                        val file = File(dialog.directory, chosen)
                        // An unreadable file becomes empty text, which disables the install button
                        // instead of installing nothing.
                        text = runCatching { file.readText().take(64000) }.getOrDefault("")
                        confirm = null
                    }
                }) { Text("Open a passkey file…") }
            }

            // The office is new to this PC: say which one and wait for the
            // owner to match it against the licence in their hand.
            confirm?.let { office ->
                val name = office.company.ifBlank { "this office" }
                Text("First passkey from $name. Office key code: ${office.keyCode}",
                    style = MaterialTheme.typography.labelLarge)
                Text(
                    "Compare it with the key code on your Director's office licence. " +
                    "From now on this PC takes passkeys from this office only.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = same, onCheckedChange = { same = it })
                    Text("The key code is the same")
                }
                Button(
                    onClick = {
                        admin.runFresh("Trusting an office key for passkeys") {
                            // The second argument is passed only from here, after the user has
                            // ticked that the key codes match.
                            result(PasskeyDesk.install(text, true))
                        }
                    },
                    enabled = same,
                ) { Text("Trust this office and install") }
            }

            message?.let {
                CueOn(it)
                Text(it, color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}
