/*
 * Scans the account's sent folder and inbox over a recent window and returns stalled
 * conversations, oldest-quiet first. The sent pass runs first and yields two things: a set of
 * lowercased To addresses, and candidate sent messages paired with their Message-IDs. The inbox
 * pass then uses that address set to pick unanswered incoming mail, and it gathers every
 * Message-ID the inbox refers to. Sent candidates whose ID never appears in those references
 * become follow-ups too. All work runs on the IO dispatcher with a borrowed store, which goes back
 * to the idle pool only when both passes finish without throwing.
 */
package com.dalrerio.mail.core.mail

import jakarta.mail.FetchProfile
import jakarta.mail.Flags
import jakarta.mail.Folder
import jakarta.mail.Message
import jakarta.mail.UIDFolder
import jakarta.mail.internet.InternetAddress
import jakarta.mail.search.ComparisonTerm
import jakarta.mail.search.ReceivedDateTerm
import java.util.Date
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

    /** Follow-ups: inbox messages from people you've written to that you
     *  haven't answered and that have gone quiet, plus quiet sent messages
     *  whose Message-ID no inbox message references via In-Reply-To or
     *  References. */
    suspend fun MailEngine.followUps(
        windowDays: Int = 30,
        quietDays: Int = 3,
        account: Account,
        password: String
    ): List<FollowUp> = withContext(Dispatchers.IO) {
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        // With the defaults, windowStart is 30 days back and quietCutoff is 3 days back, so a
        // message counts only if it is 3 to 30 days old.
        val windowStart = Date(now - windowDays * day)
        val quietCutoff = now - quietDays * day

        var store = MailEngine.borrow(account, password)
        var healthy = false
        try {
            // Turns a sent summary into a NO_ANSWER_YET entry. Its from field holds the recipient
            // label, and days is the whole days elapsed, truncated, so 5.7 days gives 5.
            fun toMs(s: MessageSummary) = FollowUp(
                FollowUp.Kind.NO_ANSWER_YET, s, s.from, ((now - s.date) / day).toInt()
            )

            val sentFolder = MailEngine.findSpecial(account.id, store, "\\Sent", MailEngine.SENT_NAMES)
            val sent = mutableListOf<Pair<MessageSummary, String?>>()
            val sentRecipients = mutableSetOf<String>()
            val sentToLabel = mutableMapOf<Long, String>()
            if (sentFolder != null) {
                sentFolder.open(Folder.READ_ONLY)
                try {
                    // The sent search reaches back a fixed 60 days, wider than the window, and
                    // keeps only the last 300 results.
                    val msgs = sentFolder.search(
                        ReceivedDateTerm(ComparisonTerm.GE, Date(now - 60 * day))
                    ).toList().takeLast(300).toTypedArray()
                    val fp = FetchProfile().apply {
                        add(FetchProfile.Item.ENVELOPE)
                        add(UIDFolder.FetchProfileItem.UID)
                        add("Message-ID")
                    }
                    sentFolder.fetch(msgs, fp)
                    val uidFolder = sentFolder as UIDFolder
                    for (m in msgs) {
                        // Recipients are collected before the date filter, so anyone mailed in the
                        // 60-day sample counts as someone you wrote to.
                        m.getRecipients(Message.RecipientType.TO)?.forEach { to ->
                            (to as? InternetAddress)?.address?.lowercase()?.let { sentRecipients += it }
                        }
                        // With neither date present the time is 0, which is always before
                        // windowStart, so the message is skipped.
                        val d = (m.sentDate ?: m.receivedDate)?.time ?: 0L
                        // For example, a message sent 10 days ago is kept, while one sent 1 day
                        // ago is still too fresh.
                        if (d < windowStart.time || d > quietCutoff) continue
                        val uid = uidFolder.getUID(m)
                        sentToLabel[uid] = (m.getRecipients(Message.RecipientType.TO)?.firstOrNull() as? InternetAddress)
                            ?.let { it.personal?.ifBlank { null } ?: it.address } ?: ""
                        val s = MessageSummary(
                            account.id, account.label, uid, sentToLabel[uid] ?: "", m.subject?.ifBlank { null } ?: "(no subject)", d, true,
                            folder = sentFolder.fullName
                        )
                        // A missing Message-ID is stored as null, and such messages are later
                        // excluded from waiting-on-them.
                        sent += s to m.getHeader("Message-ID")?.firstOrNull()?.trim()
                    }
                } finally {
                    runCatching { sentFolder.close(false) }
                }
            }

            val replied = mutableSetOf<String>()
            val youOwe = mutableListOf<FollowUp>()
            store.getFolder("INBOX").apply { open(Folder.READ_ONLY) }.also { inbox ->
                try {
                    val msgs = inbox.search(
                        ReceivedDateTerm(ComparisonTerm.GE, windowStart)
                    ).toList().takeLast(400).toTypedArray()
                    val fp = FetchProfile().apply {
                        add(FetchProfile.Item.ENVELOPE)
                        add(FetchProfile.Item.FLAGS)
                        add(UIDFolder.FetchProfileItem.UID)
                        add("In-Reply-To"); add("References")
                    }
                    inbox.fetch(msgs, fp)
                    val uidFolder = inbox as UIDFolder
                    for (m in msgs) {
                        // References are gathered from every fetched inbox message before any
                        // filter, so even a fresh reply or one from an unknown sender marks the
                        // sent message as answered.
                        listOf("In-Reply-To", "References").forEach { h ->
                            m.getHeader(h)?.forEach { MailEngine.MSG_ID.findAll(it).forEach { id -> replied += id.value } }
                        }
                        val from = m.from?.firstOrNull() as? InternetAddress ?: continue
                        val d = (m.receivedDate ?: m.sentDate)?.time ?: 0L
                        if (d > quietCutoff) continue // hasn't gone quiet yet — leave it alone
                        // A message already flagged as answered on the server needs no reply.
                        if (m.isSet(Flags.Flag.ANSWERED)) continue
                        val addr = from.address?.lowercase() ?: continue
                        // Only senders you have mailed in the sampled sent messages qualify.
                        if (addr !in sentRecipients) continue
                        youOwe += FollowUp(
                            FollowUp.Kind.YOU_OWE_REPLY,
                            MessageSummary(
                                account.id, account.label, uidFolder.getUID(m),
                                from.personal?.ifBlank { null } ?: from.address ?: "",
                                m.subject?.ifBlank { null } ?: "(no subject)", d, m.isSet(Flags.Flag.SEEN)
                            ),
                            from.personal?.ifBlank { null } ?: from.address ?: "",
                            ((now - d) / day).toInt()
                        )
                    }
                } finally {
                    runCatching { inbox.close(false) }
                }
            }

            // Sent messages that no inbox message refers back to.
            val waitingOnThem = sent.filter { (_, msgId) -> msgId != null && msgId !in replied }.map { (s, _) -> toMs(s) }

            // This is reached only if both folder passes completed; any exception leaves it false,
            // so the finally block closes the store.
            healthy = true
            // Oldest first, since a larger days means longer quiet.
            return@withContext (youOwe + waitingOnThem).sortedByDescending { it.days }
        } finally {
            // Put a healthy connection back in the idle pool (at most two per account), otherwise close it.
            val kept = healthy && synchronized(MailEngine.idle) {
                // The idle map is shared, so each per-account queue is created and sized under its
                // lock.
                val q = MailEngine.idle.getOrPut(account.id) { ArrayDeque() }
                if (q.size < 2) {
                    // The pooled entry records the store, the password it was opened with, and
                    // when it was returned.
                    q.addLast(MailEngine.Idle(store, password, System.currentTimeMillis()))
                    true
                } else false
            }
            // Close failures are swallowed so they cannot replace the result or the original
            // exception.
            if (!kept) runCatching { store.close() }
        }
    }
