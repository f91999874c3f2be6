package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.OutgoingAttachment
import com.dalrerio.mail.core.plan.Feature
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File
import java.util.Base64
import java.util.UUID

/**
 * The holding bay for mail you have told the app to send.
 *
 * Messages wait here until they are due and a background loop delivers them. The queue lives on
 * disk, so it survives a restart. If the machine is offline at the due time, the item waits and is
 * retried later.
 */
object Outbox {
    /**
     * Unknown keys let a queue file with extra fields still load; defaults are written so every
     * field is on disk.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The queue file, written through the at-rest cipher. */
    private val file: File get() = File(AppData.dir, "outbox.json")

    /** Set while the queue file exists but could not be read, so it is not overwritten. */
    private var loadFailed = false

    /**
     * A missing file yields an empty queue. An unreadable or corrupt file also yields an empty
     * queue but is kept and read again at the next write; a null read throws through the `!!`.
     */
    private fun load(): List<Item> =
        if (!file.exists()) emptyList() else runCatching {
            json.decodeFromString(
                ListSerializer(Item.serializer()),
                AppData.cipher.readText(file)!!
            )
        }.onSuccess { loadFailed = false }.getOrElse { loadFailed = true; emptyList() }

    private fun write() {
        if (loadFailed) {
            val onDisk = load()
            if (loadFailed) return
            items = onDisk.filter { d -> items.none { it.id == d.id } } + items
        }
        // A failed write is swallowed, so the in-memory queue can run ahead of the file until the
        // next successful write.
        runCatching {
            AppData.cipher.writeText(
                file,
                json.encodeToString(ListSerializer(Item.serializer()), items)
            )
        }
    }

    var items: List<Item> by mutableStateOf(load()); private set
    /** A short status line such as "Sent: ...". */
    var lastNote by mutableStateOf("")
    var justQueued by mutableStateOf<Item?>(null)
    /** Called after a message has gone out. */
    var onSent: (Item) -> Unit = {}

    /**
     * An attachment as the queue needs to keep it: base64, so a binary file survives being written
     * out as JSON. The text of every attachment goes through the at-rest envelope on the disk.
     */
    @Serializable
    data class File64(val name: String, val mime: String, val data: String)

    /** Encodes an outgoing attachment for the queue. */
    fun attachment(a: OutgoingAttachment) = File64(a.name, a.mime, Base64.getEncoder().encodeToString(a.bytes))

    /**
     * Everything needed to send one message later: the headers, the body, the recipients and the
     * schedule, with the attachments riding along as base64.
     */
    @Serializable
    data class Item(
        val id: String,
        val accountId: String,
        val to: String,
        val cc: String,
        val bcc: String,
        val subject: String,
        val body: String,
        val messageId: String,
        /** The instant to transmit, in `currentTimeMillis`. */
        val sendAt: Long,
        val files: List<File64> = emptyList(),
        /** Extra headers sent with the message. */
        val headers: Map<String, String> = emptyMap(),
        val inReplyTo: String = "",
        val references: String = "",
        val tries: Int = 0,
        val lastError: String = "",
        val ref: String = "",
        val ackLevel: String = "",
        val ackDue: Long = 0L,
        /** The sender address, passed along when an acknowledgement request is withdrawn. */
        val from: String = "",
        /** The id of the acknowledgement request, blank if none was made. */
        val ackRequestId: String = "",
        /** The address to send as; blank means the account's own. */
        val sendAs: String = "",
    )

    /**
     * The draft a queued item would open as. The attachments are decoded back from base64; any that
     * fail to decode are skipped.
     */
    fun asDraft(item: Item): Draft = Draft(
        accountId = item.accountId, to = item.to, subject = item.subject, body = item.body,
        cc = item.cc, bcc = item.bcc, inReplyTo = item.inReplyTo, savedId = item.id,
        ref = item.ref,
        files = item.files.mapNotNull { f ->
            runCatching { OutgoingAttachment(f.name, f.mime, Base64.getDecoder().decode(f.data)) }.getOrNull()
        },
        sendAs = item.sendAs, headers = item.headers,
    )

    @Synchronized
    fun add(item: Item): Item {
        // Only an empty id is replaced; undo, replace and drop all find items by this id.
        val queued = item.copy(id = item.id.ifEmpty { UUID.randomUUID().toString() })
        items = items + queued
        write()
        return queued
    }

    /**
     * Take a scheduled message back before it goes, and withdraw its acknowledgement request from the
     * register if it asked for one. Returns what was lifted, for an undo.
     */
    @Synchronized
    fun undo(id: String): Item? {
        // Null when the id is no longer queued, for example once sent or dropped.
        val item = items.firstOrNull { it.id == id } ?: return null
        // The item is removed and written before the register is told, so a failing withdrawal
        // never keeps it queued.
        items = items - item
        write()
        if (item.ackRequestId.isNotBlank()) {
            runCatching { AckDesk.register.void(item.ackRequestId, item.from, "send undone") }
        }
        return item
    }

    @Synchronized
    private fun replace(updated: Item) {
        items = items.map { if (it.id == updated.id) updated else it }
        write()
    }

    @Synchronized
    private fun drop(id: String) {
        items = items.filter { it.id != id }
        write()
    }

    /** Start the delivery loop. */
    fun start() {
        scope.launch {
            while (true) {
                sendDue()
                kotlinx.coroutines.yield()
                // The 30 seconds start after a pass ends, so a slow pass stretches the interval.
                delay(30_000)
            }
        }
    }

    /** Sends every item that is due. */
    internal suspend fun sendDue() {
        val now = System.currentTimeMillis()
        // Walks a snapshot of what was due when the pass began; items added or made due during the
        // pass wait for the next one.
        for (item in items.filter { it.sendAt <= now }) {
            if (items.none { it.id == item.id }) continue
            val acct = Accounts.all().firstOrNull { it.id == item.accountId }
            if (acct == null) {
                // Parked for an hour, not dropped.
                replace(item.copy(sendAt = now + 3_600_000, lastError = "This account was removed"))
                continue
            }
            // A throw while reading the password counts the same as none saved and is retried in
            // ten minutes.
            val pass = runCatching { Accounts.password(acct.id) }.getOrNull()
            if (pass == null) {
                replace(item.copy(sendAt = now + 10 * 60_000L, lastError = "No password saved"))
                continue
            }
            try {
                // An earlier attempt may have gone out before its error was reported, so a retry
                // first looks for the message by its Message-ID.
                if (item.tries > 0 && MailEngine.alreadySent(acct, pass, item.messageId)) {
                    drop(item.id); onSent(item); lastNote = "Sent: ${item.subject}"; continue
                }
                // An attachment that fails to decode throws into the catch, which treats it as a
                // non-offline failure and puts it off a year.
                val files = item.files.map { OutgoingAttachment(it.name, it.mime, Base64.getDecoder().decode(it.data)) }
                val sig = MailPrefs.signatureBlock(acct.id, item.body)
                MailEngine.send(
                    acct, pass, item.to, item.subject, item.body, item.sendAs.takeIf { it.isNotBlank() },
                    cc = item.cc, bcc = item.bcc,
                    messageId = item.messageId, inReplyTo = item.inReplyTo.ifBlank { null },
                    references = item.references.ifBlank { null }, attachments = files,
                    signatureBlock = sig, extraHeaders = item.headers)
                // Dropping comes before the bookkeeping, so a throw from it cannot resend the
                // mail: replace in the catch matches by id and finds nothing left to put back.
                drop(item.id)
                // Recipients are remembered only once the mail is actually out.
                val recipients = listOf(item.to, item.cc, item.bcc).filter { it.isNotBlank() }.joinToString(",")
                Contacts.seen(recipients)
                runCatching { Organiser.people.learnRecipients(recipients) }
                runCatching { Promises.noteSent(item.to, item.subject, item.body) }
                // A mail sent with a reference is logged out in the correspondence register, when the plan has it.
                if (item.ref.isNotBlank()) runCatching {
                    if (planAllows(Feature.CORRESPONDENCE_REGISTER))
                        Refs.register.logOut(item.ref, acct.label, recipients, item.subject, item.messageId, AppData.user)
                }
                runCatching { onSent(item) }
                lastNote = "Sent: ${item.subject}"
            } catch (e: Exception) {
                // Offline is waited out, not given up on.
                val offline = MailEngine.isOffline(e)
                // Offline retries back off from a minute up to half an hour. Any other failure is
                // put off for a year.
                val wait = if (offline) 60_000L * (1 shl minOf(item.tries, 5)).coerceAtMost(30) else 31_536_000_000L
                replace(item.copy(sendAt = now + wait, tries = item.tries + 1,
                    lastError = MailEngine.describe(e)))
                lastNote = if (offline) "Waiting for the link: ${item.subject}"
                    else "Could not send \"${item.subject}\": ${MailEngine.describe(e)}"
            }
        }
    }

    /** Stop waiting and send what is queued now. */
    @Synchronized
    fun sendNow(id: String) { items.firstOrNull { it.id == id }?.let { replace(it.copy(sendAt = 0)) } }
}
