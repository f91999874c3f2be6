package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.Action
import com.dalrerio.mail.core.organise.MailIndex
import com.dalrerio.mail.core.organise.Rules
import kotlin.math.max
import kotlinx.coroutines.delay

/**
 * Background "new mail" watcher. Every [MailPrefs] `checkEvery` minutes it asks [MailEngine.newMail]
 * for each account's new messages, runs the user's rules, hands the arrivals to the sync desks and
 * raises in-app and OS alerts (via [Alerts]) for the unfiled ones. Accounts whose password or mail
 * can't be fetched are skipped silently. A `checkEvery` of 0 turns polling off; the loop then just
 * waits a minute and looks at the setting again.
 */
object NewMailWatch {
    /** Last mark returned by [MailEngine.newMail] per account id. */
    private val marks = mutableMapOf<String, MailEngine.Mark>()

    /** [m] is at or below its account's mark, so the rules have had their turn; with no mark yet, the first pass only takes one. */
    fun passed(m: MessageSummary) = marks[m.accountId]?.let { m.uid <= it.lastUid } ?: true

    suspend fun run() {
        while (true) {
            val minutes = MailPrefs.state.checkEvery
            if (minutes > 0) {
                for (account in Accounts.all()) {
                    // Skipping here leaves this account's mark unchanged.
                    val password = runCatching { Accounts.password(account.id) }.getOrNull() ?: continue
                    val found = runCatching { MailEngine.newMail(account, password, marks[account.id]) }
                    if (found.isFailure) continue
                    val (all, mark) = found.getOrThrow()
                    // A failed fetch never reaches here, so the previous mark stays and the next
                    // poll passes it again.
                    marks[account.id] = mark
                    // Run the user's rules first: messages they move or delete don't count as new mail
                    // for triage and alerts.
                    // Filing also indexes the arrivals (the desk, files and register read the index), so it runs
                    // with no rules as well.
                    val alreadyFiled = if (all.isEmpty()) emptySet() else runCatching {
                        Organiser.fileAndRunRules(account, password, all)
                        if (Organiser.rules.isEmpty()) return@runCatching emptySet()
                        // Rules are re-applied only to decide what counts as filed. Only MoveTo or
                        // Delete remove a message from the new set. If filing throws, nothing
                        // counts as filed and every arrival is alerted.
                        all.filter { c ->
                            Rules.apply(Organiser.rules, c, Organiser.index.snippet(MailIndex.keyOf(c))).any { it is Action.MoveTo || it == Action.Delete }
                        }.map { it.uid }.toSet()
                    }.getOrElse { emptySet() }
                    val newMail = all.filter { it.uid !in alreadyFiled }

                    // Everything that arrived, rule-filed included, goes to the intake desk.
                    if (all.isNotEmpty()) runCatching { IntakeDesk.atSync(account, password, all) }
                    // Mail Shield checks everything that arrived as well.
                    if (all.isNotEmpty()) runCatching { Shield.checkAtSync(account, password, all) }
                    // Only the unfiled messages reach the triage desk.
                    if (newMail.isNotEmpty()) runCatching { AiDesk.triageAtSync(newMail) }

                    // Record each unfiled arrival (up to 30) as an in-app notice unless the account is muted.
                    if (account.id !in MailPrefs.state.mutedAccounts) {
                        newMail.take(30).forEach { c ->
                            NewMail.add(senderName(c.from), c.subject, Alerts.Go(Section.INBOX, Place(account.id, "INBOX")))
                        }
                    }
                    // Only notify when notifications are on, there's unfiled mail AND the account isn't muted.
                    val notify = MailPrefs.state.notify && newMail.isNotEmpty() && account.id !in MailPrefs.state.mutedAccounts
                    if (notify) {
                        val c = newMail.first()
                        val message =
                            if (newMail.size == 1) "New mail: ${senderName(c.from)}" else "${newMail.size} new mails in ${account.email}"
                        Alerts.show(message, c.subject.ifBlank { "(no subject)" }, Alerts.Go(Section.INBOX, Place(account.id, "INBOX")))
                    }
                }
            }
            // Uses the value read at the start of this pass, so a setting change applies after the
            // current wait. A setting of 0 waits 60_000 ms, and 5 waits 300_000 ms.
            delay(max(minutes, 1) * 60_000L)    // at least one minute between checks
        }
    }
}

/** The display name of a "Name <a@b>" sender, otherwise the address as given. */
internal fun senderName(from: String): String =
    Contacts.split(from).firstOrNull()?.let { (name, address) -> name.ifBlank { address } } ?: from
