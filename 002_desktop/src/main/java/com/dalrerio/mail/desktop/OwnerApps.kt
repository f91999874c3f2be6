package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.licence.ApplicationDesk
import com.dalrerio.mail.core.licence.ApplicationIntake
import com.dalrerio.mail.core.licence.DeskMail
import com.dalrerio.mail.core.licence.LicenceApplicationFile
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.OutgoingAttachment
import com.dalrerio.mail.core.organise.MailIndex

import java.util.Collections
import java.util.HashSet

import kotlinx.coroutines.runBlocking

/**
 * The owner's queue of incoming licence applications, wired to the
 * mail side. Scans the mailbox for application e-mails, receives them into the
 * local [AppData.records], and alerts the owner.
 */
object OwnerApps {

    /** Messages already looked at, kept in memory. */
    private val looked = Collections.synchronizedSet(HashSet<String>())
    /** Applications that already turned green and were told to the owner. */
    private val greenSaid = Collections.synchronizedSet(HashSet<String>())

    val desk: ApplicationDesk by lazy { ApplicationDesk(AppData.records, OwnerConsole.desk) { AppData.user } }

    /**
     * Search the mail index for applications (under any of the owner's addresses)
     * and receive what reads out.
     *
     * Returns how many were newly received (0 when the key is not loaded).
     */
    fun scanMail(): Int {
        // Nothing is marked as looked at here, so messages are picked up by the first scan after
        // the key loads.
        if (!OwnerConsole.keyLoaded) return 0
        val desk = desk
        // Accept the forwarding sender set for the seller and the fixed owner address.
        val meAddrs = setOf(
            desk.seller().forwardsFrom.trim().lowercase(),
            "info@owner-desk.example",
        ).filter { it.isNotBlank() }.toSet()
        val accounts = Accounts.all()
        var fresh = 0
        // Search the shared index; subjects are checked below.
        val hits = runCatching {
            // A failed search counts as no hits; at most 300 results are checked.
            Organiser.index.search("application", MailIndex.Filter(folder = null), 300)
        }.getOrDefault(emptyList())
        for (m in hits) {
            if (!LicenceApplicationFile.looksLikeSubject(m.subject)) continue
            // Without a Message-ID the key falls back to account, folder and UID, for example
            // "acc1:INBOX:42".
            val src = m.messageId.ifBlank { "${m.accountId}:${m.folder}:${m.uid}" }
            // The key is marked as looked at before any fetch or read, so a message skipped below
            // (no account, no password, fetch failure, unreadable or refused) is not tried again
            // while the process runs.
            if (!looked.add(src)) continue
            if (desk.known(src)) continue
            val acct = accounts.firstOrNull { it.id == m.accountId } ?: continue
            val pw = Accounts.password(acct.id) ?: continue
            // Blocks the calling thread for each message fetched.
            val body = runCatching { runBlocking { MailEngine.applicationText(acct, pw, m.uid, m.folder) } }
                .getOrNull() ?: continue
            val incoming = ApplicationIntake.read(
                ApplicationIntake.Incoming(body, m.from, m.subject, src, m.date),
                meAddrs,
            ) ?: continue
            val entry = runCatching { desk.receive(incoming, body, src) }.getOrNull() ?: continue
            fresh++
            val app = entry.app
            val what = if (app != null)
                "${app.clientType.label}, ${app.plan.label}${if (app.isRenewal) ", renewal of ${app.renewalOf}" else ""}"
            else "No application file in it: open it to answer"
            Alerts.show(
                "New licence application from ${entry.title}",
                "$what. Open Owner console › Applications to see the signal light.",
                Alerts.Go(Section.CONSOLE_OWNER),
            )
        }
        // Bumped only when something new came in, so the console refreshes only then.
        if (fresh > 0) OwnerConsole.version.value = OwnerConsole.version.value + 1
        return fresh
    }

    /**
     * Tell the owner once when an application has come together (payment in + every
     * check in order).
     */
    fun greenAlert(id: String) {
        val entry = desk.get(id) ?: return
        val s = desk.signal(entry)
        // The ready check runs first, so an id is recorded only once it is ready, and the alert
        // fires at most once per id per process.
        if (s.readyToSign && greenSaid.add(id)) {
            Alerts.show(
                "All in order: ${entry.title}",
                "Payment confirmed and every check is in order. Open it to sign the licence and send it to the client.",
                Alerts.Go(Section.CONSOLE_OWNER),
            )
        }
    }

    /** Turn a [DeskMail] draft into the mail client's compose [Draft]. */
    fun draftOf(m: DeskMail): Draft = Draft(
        to = m.to,
        subject = m.subject,
        body = m.body,
        files = m.files.map { OutgoingAttachment(it.name, it.mime, it.bytes) },
    )
}
