/*
 * Backs the assistant's mail tools with MailEngine calls, each made with the password that
 * AssistantDesk looks up for the account; if no password is saved, that lookup throws and the tool
 * call fails. Calls that take only messages find their account through each message's accountId.
 * Trash and move group their messages so that MailEngine is called once per account and folder.
 * Sending runs the sanctions screen first and logs a note only once the send has returned.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.ai.MailTools
import com.dalrerio.mail.core.ai.OutgoingCheck
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MailQuery
import com.dalrerio.mail.core.mail.MessageDetail
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.mail.Unsubscribe
import java.awt.Desktop
import java.net.URI

/**
 * The mail tools the assistant may use. Only accounts where Claude is
 * switched on are offered, passwords are looked up here, and sending screens
 * the recipients against the sanctions lists first.
 */
class AssistantTools : MailTools {

    override val accounts: List<Account>
        get() = Accounts.all().filter { Ai.claudeOn(it.id) }

    override suspend fun search(account: Account, q: MailQuery) =
        MailEngine.search(account, AssistantDesk.passwordFor(account), q)

    override suspend fun recent(account: Account, limit: Int) =
        MailEngine.recent(account, AssistantDesk.passwordFor(account), limit)

    override suspend fun read(m: MessageSummary): MessageDetail {
        // accountOf finds the account by matching m.accountId with first, so it throws if that
        // account is no longer listed.
        val a = AssistantDesk.accountOf(m)
        return MailEngine.open(a, AssistantDesk.passwordFor(a), m.uid, m.folder, false)
    }

    override suspend fun send(account: Account, to: String, subject: String, body: String) {
        // Screen the recipients against the sanctions lists before sending.
        val hits = Sanctions.screenOnce("assistant:${System.nanoTime()}", to, subject, body)
        // Any hit throws before MailEngine.send is reached, so nothing is sent and the caller gets
        // this message.
        if (hits.isNotEmpty()) {
            throw IllegalStateException(
                "Not sent: a recipient matches a sanctions list. " +
                    "Write it in New mail to see the match and decide."
            )
        }
        MailEngine.send(account, AssistantDesk.passwordFor(account), to, subject, body)
        Ai.note("assistant sent", account.id, subject)
    }

    override fun sendConcerns(
        account: Account, to: String, subject: String, body: String,
    ) = OutgoingCheck.rules(
        Contacts.split(to).map { it.second },
        emptyList(),
        subject,
        body,
        emptyList(),
        AiDesk.knownDomains(),
        AiDesk.ownDomains(),
        AiDesk::firstTime,
        Shield.on(),
    )

    override suspend fun trash(items: List<MessageSummary>): Int {
        var done = 0
        // Example: two INBOX messages and one Archive message in the same account form two groups,
        // so trash is called twice and done adds up both counts.
        for ((key, msgs) in items.groupBy { it.accountId to it.folder }) {
            val account = AssistantDesk.accountOf(msgs.first())
            done += MailEngine.trash(account, AssistantDesk.passwordFor(account), msgs.map { it.uid }, key.second)
        }
        return done
    }

    override suspend fun move(items: List<MessageSummary>, folder: String): Int {
        var done = 0
        // The grouping is the same as in trash; key.second is the source folder, and every group
        // goes to the same target folder.
        for ((key, msgs) in items.groupBy { it.accountId to it.folder }) {
            val account = AssistantDesk.accountOf(msgs.first())
            done += MailEngine.moveToFolder(
                account, AssistantDesk.passwordFor(account), msgs.map { it.uid }, folder, key.second,
            )
        }
        return done
    }

    override suspend fun unsubscribe(m: MessageSummary): String {
        val account = AssistantDesk.accountOf(m)
        val password = AssistantDesk.passwordFor(account)
        val detail = MailEngine.peek(account, password, m.uid, m.folder)
        // Returning here means Unsubscribe.run is only reached when peek finds an unsubscribe
        // entry.
        if (detail.unsubscribe == null) return "This email has no unsubscribe link."
        return when (val done = Unsubscribe.run(account, password, detail)) {
            Unsubscribe.Result.Done -> "Unsubscribed."
            is Unsubscribe.Result.OpenPage -> {
                // Opens the page in the default browser unless running quietly.
                if (!Robot.quiet) {
                    // runCatching turns any failure of browse, or of getDesktop on a system
                    // without desktop support, into opened = false.
                    val opened = runCatching { Desktop.getDesktop().browse(URI(done.url)) }.isSuccess
                    if (!opened) {
                        return "Could not open the sender's unsubscribe page in a browser; the user can open ${done.url} by hand."
                    }
                }
                "Opened the sender's unsubscribe page in the browser; the user finishes there."
            }
        }
    }
}
