package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.ai.AiMail
import com.dalrerio.mail.core.ai.AiSource
import com.dalrerio.mail.core.ai.RoleScreen
import com.dalrerio.mail.core.ai.Triage
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.MailIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * AI helpers for the desktop client: triage of freshly synced mail and
 * mail context for the assistant.
 */
object AiDesk {

    /** Run triage on a fresh sync's new mail: rules always, AI for the borderline. */
    suspend fun triageAtSync(fresh: List<MessageSummary>) {
        if (fresh.isEmpty()) return
        val myEmails = Accounts.all().map { it.email.lowercase() }.toSet()
        val borderline = mutableListOf<MessageSummary>()
        val myFocus = myFocus()
        // Categories are keyed by messageId, so messages without one are skipped.
        fresh.filter { it.messageId.isNotEmpty() }.forEach { m ->
            val r = Triage.rules(
                m, Sanctions.roleOf(m.fromAddress), myEmails,
                Organiser.index.snippet(MailIndex.keyOf(m)),
            )
            // Rules run for every message first. An AI answer later calls apply again and adds
            // categories on top, rather than replacing this result.
            apply(m, r, myFocus)
            if (Triage.borderline(r, m) && Ai.on(m.accountId)
                && Ai.prefs.triageAi && !Ai.capReached
            ) borderline.add(m)
        }
        if (borderline.isEmpty()) return
        // Without the Claude source or a running offline model, borderline mail keeps its rule
        // result.
        if (Ai.source() != AiSource.CLAUDE && !OfflineAiDesk.running()) return
        runCatching {
            // Only the first 20 borderline messages whose account and stored password are present
            // go to the AI. The rest keep just their rule result.
            val accounts = Accounts.all()
            val batch = borderline.asSequence().filter { m ->
                accounts.any { it.id == m.accountId } && Accounts.password(m.accountId) != null
            }.take(20).toList()
            // Each mail goes with its text: opened, else its indexed snippet.
            val results = Ai.assistant.triage(fullMails(batch, 20), RoleScreen.aiHint(myFocus))
            // Every message sent is noted, even if no answer comes back for it.
            batch.forEach { Ai.note("triage", it.accountId, it.subject) }
            // a.n is a 1-based position in batch, so 1 maps to batch[0]. Numbers outside the batch
            // are ignored.
            results.forEach { a ->
                val m = batch.getOrNull(a.n - 1) ?: return@forEach
                apply(m, Triage.Result(
                    runCatching { Triage.Priority.valueOf(a.priority) }
                        .getOrDefault(Triage.Priority.NORMAL),
                    a.labels, a.why, true,
                ), myFocus)
            }
        }.onFailure { AppLog.add("AI triage skipped", it) }
    }

    private fun apply(m: MessageSummary, r: Triage.Result, focus: RoleScreen.Focus?) {
        if (r.priority == Triage.Priority.HIGH)
            Organiser.index.setCategory(m.messageId, HIGH, true)
        r.labels.forEach { Organiser.index.setCategory(m.messageId, it, true) }
        if (focus != null && RoleScreen.forMe(m, r, focus))
            Organiser.index.setCategory(m.messageId, "For my role", true)
    }

    /** The user's role focus from the organisation, or null when it can't be worked out. */
    fun myFocus(): RoleScreen.Focus? = runCatching { RoleScreen.focus(Org.org.state, Org.me) }.getOrNull()

    /**
     * For example, account a1, folder INBOX and uid 42 give "a1/INBOX/42".
     */
    internal fun keyOf(m: MessageSummary) = "${m.accountId}/${m.folder}/${m.uid}"

    /** Domains of all known contacts, own accounts and profile extras. */
    fun knownDomains(): Set<String> =
        (
            Organiser.people.all().flatMap { it.emails } +
                Accounts.all().map { it.email } +
                ProfileDesk.extras.all().map { it.email }
            )
            .map { it.substringAfter('@', "").lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()

    /** Domains of our own accounts. */
    fun ownDomains(): Set<String> =
        Accounts.all().map { it.email.substringAfter('@', "").lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()

    /** Is this address new to us — neither in the people list nor a known contact? */
    fun firstTime(address: String): Boolean {
        val a = address.trim().lowercase()
        if (Organiser.people.all().any { p -> p.emails.any { it.equals(a, true) } }) return false
        return !Contacts.known(a)
    }

    /** Full mail bodies for the AI, keyed to the owning account's address;
     *  falls back to the indexed snippet when the message can't be opened. */
    suspend fun fullMails(list: List<MessageSummary>, limit: Int = 15): List<AiMail> =
        withContext(Dispatchers.IO) {
            list.take(limit).mapNotNull { m ->
                val acc = Accounts.all().find { it.id == m.accountId } ?: return@mapNotNull null
                val pw = Accounts.password(acc.id) ?: return@mapNotNull null
                runCatching {
                    MailEngine.open(
                        acc, pw, m.uid, m.folder, markSeen = false, 6000,
                    )
                }.map { d ->
                    AiMail(d.from, d.subject, d.text ?: htmlAsText(d.html ?: ""), myEmail = acc.email)
                }.getOrElse {
                    AiMail(m.from, m.subject, Organiser.index.snippet(MailIndex.keyOf(m)), myEmail = acc.email)
                }
            }
        }

    const val HIGH = "High priority"
}
