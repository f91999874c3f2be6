package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The kept key of a network row. */
private fun netKey(m: MessageSummary): String = m.folder.removePrefix("net:")

/**
 * Takes the rows out of view at once: mail rows leave [mail], network rows go into [netHidden].
 * When the open mail leaves, the next one in [messages] opens, or none.
 */
internal fun inboxRemove(
    messages: List<MessageSummary>,
    open: MutableState<MessageSummary?>,
    mail: MutableState<List<MessageSummary>>,
    netHidden: MutableState<Set<String>>,
    list: List<MessageSummary>,
) {
    val keys = list.map(::keyOf).toSet()
    mail.value = mail.value.filter { keyOf(it) !in keys }
    netHidden.value = netHidden.value + list.filter { it.accountId == "ship-network" }.map(::netKey)
    open.value?.let { o ->
        if (keyOf(o) in keys) {
            val at = messages.indexOfFirst { keyOf(it) == keyOf(o) }
            open.value = messages.drop(at + 1).firstOrNull { keyOf(it) !in keys }
        }
    }
}

/**
 * Runs one action on the targets: network rows change in the kept mail through [kept], the others
 * run [work] per account with its password, off the screen's thread. The note says how it went.
 */
internal fun actOn(
    scope: CoroutineScope,
    netHidden: MutableState<Set<String>>,
    accounts: List<Account>,
    note: MutableState<String>,
    selected: MutableState<Set<String>>,
    refresh: MutableState<Int>,
    targets: List<MessageSummary>,
    label: String,
    kept: (Net.Kept) -> Net.Kept,
    work: suspend (Account, String, List<MessageSummary>) -> Unit,
) {
    val (net, imap) = targets.partition { it.accountId == "ship-network" }
    if (net.isNotEmpty()) {
        val keys = net.map(::netKey)
        Net.change(keys, "Network message: $label", kept)
        // The kept copy now shows the change itself.
        netHidden.value = netHidden.value - keys.toSet()
    }
    scope.launch {
        val problems = withContext(Dispatchers.IO) {
            imap.groupBy { it.accountId }.mapNotNull { (id, ms) ->
                val a = accounts.firstOrNull { it.id == id } ?: return@mapNotNull "an account that is no longer on this PC"
                runCatching {
                    work(a, Accounts.password(a.id) ?: error("The password for ${a.email} is not saved on this PC."), ms)
                }.exceptionOrNull()?.let { MailEngine.describeFor(a, it) }
            }
        }
        note.value = if (problems.isEmpty()) label else "Could not finish ($label): " + problems.joinToString("; ")
        selected.value = emptySet()
        refresh.value = refresh.value + 1
    }
}

/**
 * Takes the rows out of view now and runs the action after the undo time; [pending] holds the
 * waiting job, so Undo can cancel it and bring the rows back.
 */
internal fun gone(
    scope: CoroutineScope,
    note: MutableState<String>,
    pending: MutableState<Triple<List<MessageSummary>, String, Job>?>,
    leaving: MutableState<Set<String>>,
    messages: List<MessageSummary>,
    open: MutableState<MessageSummary?>,
    mail: MutableState<List<MessageSummary>>,
    netHidden: MutableState<Set<String>>,
    accounts: List<Account>,
    selected: MutableState<Set<String>>,
    refresh: MutableState<Int>,
    targets: List<MessageSummary>,
    label: String,
    kept: (Net.Kept) -> Net.Kept = { it },
    work: suspend (Account, String, List<MessageSummary>) -> Unit,
) {
    val keys = targets.map(::keyOf).toSet()
    inboxRemove(messages, open, mail, netHidden, targets)
    leaving.value = leaving.value + keys
    var job: Job? = null
    job = scope.launch {
        delay(MailPrefs.state.undoSeconds * 1000L)
        if (pending.value?.third === job) pending.value = null
        actOn(scope, netHidden, accounts, note, selected, refresh, targets, label, kept, work)
        leaving.value = leaving.value - keys
    }
    pending.value = Triple(targets, label, job)
}

/** Undo: the waiting action is cancelled and its rows come back. */
internal fun undoGone(
    pending: MutableState<Triple<List<MessageSummary>, String, Job>?>,
    leaving: MutableState<Set<String>>,
    mail: MutableState<List<MessageSummary>>,
    netHidden: MutableState<Set<String>>,
) {
    val (rows, _, job) = pending.value ?: return
    job.cancel()
    pending.value = null
    val (net, imap) = rows.partition { it.accountId == "ship-network" }
    mail.value = (mail.value + imap).sortedByDescending { it.date }
    netHidden.value = netHidden.value - net.map(::netKey).toSet()
    leaving.value = leaving.value - rows.map(::keyOf).toSet()
}

/** Trash, one call per folder, then the delete goes into the audit log, as with readerDelete. */
internal suspend fun bulkDeleteByFolder(a: Account, pw: String, l: List<MessageSummary>) {
    TrashByFolder()(a, pw, l)
    PasskeyDesk.auditDelete(l)
}

/** Moves the mail back to INBOX from a junk folder. */
internal fun inboxNotJunk(
    messages: List<MessageSummary>,
    open: MutableState<MessageSummary?>,
    mail: MutableState<List<MessageSummary>>,
    netHidden: MutableState<Set<String>>,
    scope: CoroutineScope,
    accounts: List<Account>,
    note: MutableState<String>,
    selected: MutableState<Set<String>>,
    refresh: MutableState<Int>,
    m: MessageSummary,
) {
    inboxRemove(messages, open, mail, netHidden, listOf(m))
    actOn(scope, netHidden, accounts, note, selected, refresh, listOf(m), "Not junk: moved to Inbox", { it }) { a, pw, l ->
        for ((f, g) in l.groupBy { it.folder }) MailEngine.moveToFolder(a, pw, g.map { it.uid }, "INBOX", f)
    }
}

/** Moves the mail to Junk, then asks whether to block the sender. */
internal fun inboxReportJunk(
    accounts: List<Account>,
    messages: List<MessageSummary>,
    open: MutableState<MessageSummary?>,
    mail: MutableState<List<MessageSummary>>,
    netHidden: MutableState<Set<String>>,
    scope: CoroutineScope,
    note: MutableState<String>,
    selected: MutableState<Set<String>>,
    refresh: MutableState<Int>,
    askBlock: MutableState<MessageSummary?>,
    m: MessageSummary,
) {
    inboxRemove(messages, open, mail, netHidden, listOf(m))
    actOn(scope, netHidden, accounts, note, selected, refresh, listOf(m), "Moved to Junk", { it }) { a, pw, l ->
        for ((f, g) in l.groupBy { it.folder }) MailEngine.moveToJunk(a, pw, g.map { it.uid }, f)
    }
    askBlock.value = m
}
