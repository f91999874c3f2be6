package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.MonthlyReport

import java.awt.EventQueue
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.runBlocking

/**
 * Tracks phishing reports per subject, so that a sent report is matched back to the message it was started for.
 *
 * Once a report is actually SENT, the user is asked whether to move the message to Junk instead of it being moved
 * automatically. [sent] may be called from any thread, so the ask is marshalled back onto the UI thread.
 */
object PhishingReport {

    /**
     * started and sent may run on different threads, hence a concurrent map.
     */
    private val pending = ConcurrentHashMap<String, MessageSummary>()

    /** Set to the reported message once it actually goes; the screen confirms, then calls [moveToJunk]. */
    var askJunk by mutableStateOf<MessageSummary?>(null)

    fun started(subject: String, m: MessageSummary) { pending[subject] = m }

    fun sent(subject: String) {
        // The sent subject need only contain the stored one, so added text such as a prefix still
        // matches; if several fit, the first found wins.
        val key = pending.keys.firstOrNull { subject.contains(it) }
        // Removing claims the report once; a repeat send, or no match, returns here.
        val m = key?.let(pending::remove) ?: return
        Protection.note(MonthlyReport.Kind.PHISHING_REPORTED)
        // Mail already in Junk, or on the ship-network account, gets no prompt.
        if (!FolderManage.isJunk(m.folder) && m.accountId != "ship-network") {
            EventQueue.invokeLater { askJunk = m }
        }
    }

    /**
     * Move the reported mail to Junk so the mailbox does not keep a phish in the Inbox. Runs on a daemon thread,
     * never the UI thread; [done] reports the outcome on the UI thread.
     */
    fun moveToJunk(m: MessageSummary, done: (String) -> Unit) {
        // Daemon, so a pending move does not keep the app from exiting.
        Thread {
            val r = runCatching {
                val a = Accounts.all().firstOrNull { it.id == m.accountId }
                    ?: error("The account is gone.")
                val pw = Accounts.password(a.id) ?: error("The account's password is not saved on this PC.")
                runBlocking { MailEngine.moveToJunk(a, pw, listOf(m.uid), m.folder) }
                Organiser.changed()
                "The reported mail is in Junk."
            }.getOrElse { "Could not move it to Junk: ${it.message}" }
            EventQueue.invokeLater { done(r) }
        }.apply { isDaemon = true }.start()
    }
}
