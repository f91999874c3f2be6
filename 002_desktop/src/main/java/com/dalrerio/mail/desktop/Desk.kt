package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.mail.SharedDesk
import com.dalrerio.mail.core.net.NetDesk
import com.dalrerio.mail.core.organise.MailIndex
import com.dalrerio.mail.core.plan.Feature
import com.dalrerio.mail.core.plan.PlanGate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object Desk {

    /**
     * a SupervisorJob keeps one failed claim from cancelling the scope and the claims launched
     * after it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * if the plan or profile cannot be read, the desk counts as off.
     */
    fun on(): Boolean = runCatching {
        PlanGate.allows(AppData.tier(), AppData.profile, Feature.SHARED_DESK)
    }.getOrElse { false }

    /**
     * lowercased so the recipient match in isDeskMail ignores case.
     */
    fun desks(): Set<String> =
        Org.roleAddresses().map { it.lowercase() }.toSet()

    /**
     * a blank or unreadable user falls back to the local part of the first account's email, then
     * to "someone".
     */
    fun me(): String = runCatching { AppData.user }.getOrDefault("").ifBlank {
        Accounts.all().firstOrNull()?.email?.substringBefore('@') ?: "someone"
    }

    fun isDeskMail(m: MessageSummary): Boolean =
        on() && m.recipients.any { desks().contains(it.lowercase()) }

    fun claimOnReply(m: MessageSummary) {
        if (!isDeskMail(m)) return
        // the claim runs in the background on IO, so replying never waits on it, and any failure
        // is dropped.
        scope.launch {
            val acct = Accounts.all().firstOrNull { it.id == m.accountId } ?: return@launch
            val pw = runCatching { Accounts.password(acct.id) }.getOrNull() ?: return@launch
            runCatching { MailEngine.claim(acct, pw, m.uid, me(), m.folder) }
        }
    }

    /** the current claim on this message, if someone has taken it. */
    suspend fun claimOf(m: MessageSummary): SharedDesk.Claim? = withContext(Dispatchers.IO) {
        val acct = Accounts.all().firstOrNull { it.id == m.accountId } ?: return@withContext null
        val pw = runCatching { Accounts.password(acct.id) }.getOrNull() ?: return@withContext null
        // null both when the lookup fails and when nobody holds the uid.
        runCatching { MailEngine.claims(acct, pw, listOf(m.uid), m.folder)[m.uid] }.getOrNull()
    }

    /** desk threads that are open now. */
    fun open(now: Long = System.currentTimeMillis(),
             claims: Map<String, SharedDesk.Claim> = emptyMap()): List<SharedDesk.Item> = runCatching {
        SharedDesk.open(Organiser.index.everything().map { it.first }, desks(), now,
            MailPrefs.state.deskReplyHours, Files::isOurs, { Organiser.index.conversationKey(it) }, claims,
            { MailIndex.keyOf(it) })
    }.getOrDefault(emptyList())

    /**
     * the same idea, read off the network mailbox. No claims and no agent to quote,
     * only the deadlines of its threads.
     */
    fun networkOpen(now: Long = System.currentTimeMillis()): List<NetDesk.Open> = runCatching {
        if (Net.myLogin.isEmpty()) return@runCatching emptyList()
        NetDesk.open(
            messages = Net.messages.value
                .filter { it.folder != "Deleted" }
                .map { it.mail to it.incoming },
            senders = Net.directory.value.second,
            myLogin = Net.myLogin,
            now = now,
        )
    }.getOrDefault(emptyList())

    /** open desk threads whose clock has gone red. */
    fun overdue(now: Long = System.currentTimeMillis()): List<SharedDesk.Item> =
        if (!on()) emptyList() else open(now).filter { it.clock?.light == SharedDesk.Light.RED }
}
