package com.dalrerio.mail.core.mail

import com.dalrerio.mail.core.organise.MailIndex
import com.dalrerio.mail.core.time.Clock
import jakarta.mail.AuthenticationFailedException
import jakarta.mail.FetchProfile
import jakarta.mail.Flags
import jakarta.mail.Folder
import jakarta.mail.Message
import jakarta.mail.MessagingException
import jakarta.mail.Multipart
import jakarta.mail.Part
import jakarta.mail.Session
import jakarta.mail.UIDFolder
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimePart
import java.io.ByteArrayOutputStream
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.util.Locale
import java.util.Properties
import java.util.UUID
import javax.net.ssl.SSLException
import kotlin.collections.ArrayDeque
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.eclipse.angus.mail.imap.IMAPFolder
import org.eclipse.angus.mail.imap.IMAPStore
import org.eclipse.angus.mail.util.MailConnectException

/**
 * IMAP and SMTP through Angus Mail: a small pool of connected stores per account, the
 * session settings, special-folder discovery and the MIME helpers the operations share.
 * The operations themselves are the `MailEngine.*` extension functions beside this file.
 */
object MailEngine {

    /** A connected store parked for reuse, with the password it signed in with and when it was parked. */
    class Idle(val store: IMAPStore, val password: String, val at: Long)

    /** Parked stores per account id; also the lock for the pool. */
    val idle = HashMap<String, ArrayDeque<Idle>>()

    /** A parked store older than this is closed rather than reused. */
    private const val IDLE_MS = 5 * 60_000L

    /** Where [newMail] left off in the inbox. */
    data class Mark(val validity: Long, val lastUid: Long)

    /** Storage used and allowed, in KiB as IMAP QUOTA reports them. */
    data class MailboxQuota(val usage: Long, val limit: Long)

    data class ImportResult(val filed: Int, val skipped: Int, val failed: Int, val folders: Set<String>)

    /** The readable text of a mail and its files, with PDFs left for the caller to read. */
    data class ReportContent(val text: String, val pdfs: List<Pdf>) {
        data class Pdf(val name: String, val base64: String)
    }

    // Special folders by name, all lower case; a SPECIAL-USE attribute is preferred when the server has one.
    val SENT_NAMES = listOf("sent", "sent items", "sent messages", "sent mail", "[gmail]/sent mail")
    val DRAFT_NAMES = listOf("drafts", "draft", "[gmail]/drafts")
    val TRASH_NAMES = listOf("trash", "bin", "deleted", "deleted items", "deleted messages", "[gmail]/trash", "[gmail]/bin")
    val JUNK_NAMES = listOf("spam", "junk", "junk e-mail", "junk email", "bulk", "bulk mail", "[gmail]/spam")
    val ARCHIVE_NAMES = listOf("archive", "archives")

    /** A Message-ID with its angle brackets, as it stands in References and In-Reply-To. */
    val MSG_ID = Regex("<[^<>\\s]+>")

    val OPEN_PROFILE = FetchProfile().apply {
        add(FetchProfile.Item.ENVELOPE); add(FetchProfile.Item.FLAGS); add(UIDFolder.FetchProfileItem.UID)
        add(FetchProfile.Item.SIZE); add(FetchProfile.Item.CONTENT_INFO)
        listOf("Authentication-Results", "X-Eagle-Ref", "In-Reply-To", "References", "X-Eagle-Ack",
            "X-Eagle-Ack-Response", "Content-Type", "Reply-To").forEach { add(it) }
    }

    val PEEK_PROFILE = FetchProfile().apply {
        add(FetchProfile.Item.ENVELOPE); add(FetchProfile.Item.FLAGS); add(UIDFolder.FetchProfileItem.UID)
        add(FetchProfile.Item.SIZE); add(FetchProfile.Item.CONTENT_INFO)
        listOf("List-Unsubscribe", "List-Unsubscribe-Post", "Authentication-Results", "Reply-To", "Importance",
            "X-Priority", "List-Id", "Precedence").forEach { add(it) }
    }

    private val SUMMARY_PROFILE = FetchProfile().apply {
        add(FetchProfile.Item.ENVELOPE); add(FetchProfile.Item.FLAGS); add(UIDFolder.FetchProfileItem.UID)
        add(FetchProfile.Item.SIZE); add(FetchProfile.Item.CONTENT_INFO)
        listOf("References", "In-Reply-To", "List-Id", "Precedence", "Importance", "X-Priority").forEach { add(it) }
    }

    /** The lab servers (GreenMail on loopback) are trusted; set by the lab or `-Deaglemail.mail.lab=true`. */
    @Volatile
    private var lab = System.getProperty("eaglemail.mail.lab").toBoolean()

    /** Special folders found per account, "accountId|attribute" → full name. */
    private val special = HashMap<String, String>()

    /** The clock behind [trustedNow]; tests may drive it. */
    @Volatile
    var clock: Clock = Clock.SYSTEM

    /** The latest time seen, from the clock or from a server's dates. */
    @Volatile
    private var highWater = 0L

    /**
     * Talk to the lab servers: trust their self-signed certificate and don't require STARTTLS,
     * on loopback hosts only. Drops the pooled stores and the special-folder cache, whose
     * ports and users change from lab to lab.
     */
    fun setLabServers(on: Boolean) {
        lab = on
        val stores = synchronized(idle) { idle.values.flatten().also { idle.clear() } }
        stores.forEach { closeStore(it.store) }
        synchronized(special) { special.clear() }
    }

    private fun loopback(host: String) =
        host == "localhost" || host == "::1" || host == "[::1]" || host.startsWith("127.")

    private fun labHost(host: String) = lab && loopback(host)

    /** The session for one account, with the settings of both legs. */
    fun session(account: Account): Session {
        val p = Properties()
        fun leg(proto: String, host: String, tls: Tls) {
            val labLeg = labHost(host)
            val ms = if (labLeg) "10000" else "30000"
            p["mail.$proto.connectiontimeout"] = ms
            p["mail.$proto.timeout"] = if (labLeg) ms else "60000"
            p["mail.$proto.writetimeout"] = if (labLeg) ms else "60000"
            if (tls == Tls.STARTTLS) {
                p["mail.$proto.starttls.enable"] = "true"
                // GreenMail has no STARTTLS, so on the lab's loopback the leg stays plain.
                p["mail.$proto.starttls.required"] = (!labLeg).toString()
            }
            if (labLeg) {
                p["mail.$proto.ssl.trust"] = host
                p["mail.$proto.ssl.checkserveridentity"] = "false"
            } else {
                p["mail.$proto.ssl.checkserveridentity"] = "true"
            }
            if (account.signIn == SignIn.OAUTH2) p["mail.$proto.auth.mechanisms"] = "XOAUTH2"
        }
        leg(if (account.imapTls == Tls.SSL) "imaps" else "imap", account.imapHost, account.imapTls)
        leg(account.smtpProtocol, account.smtpHost, account.smtpTls)
        p["mail.${account.smtpProtocol}.auth"] = "true"
        return Session.getInstance(p)
    }

    /** A fresh signed-in store; for OAuth accounts the password is the access token. */
    fun connect(account: Account, password: String): IMAPStore {
        val store = session(account).getStore(account.imapProtocol) as IMAPStore
        store.connect(account.imapHost, account.imapPort, account.email, password)
        return store
    }

    /** A parked store of the account when a live one signed in with this password is at hand, else a new one. */
    fun borrow(account: Account, password: String): IMAPStore {
        requireUsable(account)
        while (true) {
            val parked = synchronized(idle) { idle[account.id]?.removeLastOrNull() } ?: break
            val fresh = System.currentTimeMillis() - parked.at < IDLE_MS
            if (fresh && parked.password == password && parked.store.isConnected) return parked.store
            closeStore(parked.store)
        }
        return connect(account, password)
    }

    /** Runs [block] on a borrowed store: parked again after success, closed after a throw. */
    fun <T> withStore(account: Account, password: String, block: (IMAPStore) -> T): T {
        val store = borrow(account, password)
        val result = try {
            block(store)
        } catch (t: Throwable) {
            closeStore(store)
            throw t
        }
        if (!keepIdle(account, store, password)) closeStore(store)
        return result
    }

    /** Closes and forgets the account's parked stores and special folders. */
    fun forget(accountId: String) {
        val stores = synchronized(idle) { idle.remove(accountId).orEmpty().toList() }
        stores.forEach { closeStore(it.store) }
        synchronized(special) { special.keys.removeAll { it.startsWith("$accountId|") } }
    }

    /** A clock the user can't wind back: never earlier than a time already seen. */
    fun trustedNow(): Long {
        val now = maxOf(clock.now(), highWater)
        highWater = now
        return now
    }

    private fun sawServerTime(t: Long) {
        if (t > highWater) highWater = t
    }

    /** Throws when the account's passkey has ended. */
    fun requireUsable(account: Account) {
        account.access?.stopReason(trustedNow())?.let { throw MessagingException(it) }
    }

    /** Throws when the account's passkey doesn't allow deleting. */
    fun requireDelete(account: Account) {
        if (account.access?.canDelete == false) {
            throw MessagingException("The passkey for ${account.label} doesn't allow deleting mail. Ask ${account.access.issuedBy}.")
        }
    }

    private fun attributesOf(f: Folder): List<String> =
        (f as? IMAPFolder)?.let { runCatching { it.attributes.toList() }.getOrNull() }.orEmpty()

    private fun selectable(f: Folder) = attributesOf(f).none { it.equals("\\Noselect", true) || it.equals("\\NonExistent", true) }

    /** The folder with this special-use [attribute], else the first whose full or leaf name is in [names]. */
    fun findSpecial(accountId: String, store: IMAPStore, attribute: String, names: List<String>): Folder? {
        val key = "$accountId|$attribute"
        synchronized(special) { special[key] }?.let { return store.getFolder(it) }
        val all = store.defaultFolder.list("*").filter { selectable(it) }
        val found = all.firstOrNull { f -> attributesOf(f).any { it.equals(attribute, true) } }
            ?: all.firstOrNull { it.fullName.lowercase(Locale.ROOT) in names }
            ?: all.firstOrNull { it.name.lowercase(Locale.ROOT) in names }
            ?: return null
        synchronized(special) { special[key] = found.fullName }
        return found
    }

    private val SPECIAL_ATTRIBUTES = listOf("\\Sent", "\\Drafts", "\\Trash", "\\Junk", "\\Archive", "\\All")

    /** The inbox and the special folders, which are neither renamed nor deleted. */
    fun isProtected(folder: Folder): Boolean {
        if (folder.fullName.equals("INBOX", true)) return true
        if (attributesOf(folder).any { a -> SPECIAL_ATTRIBUTES.any { it.equals(a, true) } }) return true
        val names = SENT_NAMES + DRAFT_NAMES + TRASH_NAMES + JUNK_NAMES + ARCHIVE_NAMES
        return folder.fullName.lowercase(Locale.ROOT) in names || folder.name.lowercase(Locale.ROOT) in names
    }

    /** Moves the messages with these UIDs from [from] to [to]; MOVE when offered, else copy and expunge. */
    fun moveFrom(store: IMAPStore, from: String, uids: List<Long>, to: Folder): Int {
        if (uids.isEmpty()) return 0
        val src = store.getFolder(from) as IMAPFolder
        src.open(Folder.READ_WRITE)
        try {
            val msgs = src.getMessagesByUID(uids.toLongArray()).filterNotNull().toTypedArray()
            if (msgs.isEmpty()) return 0
            if (store.hasCapability("MOVE")) {
                src.moveMessages(msgs, to)
            } else {
                src.copyMessages(msgs, to)
                src.setFlags(msgs, Flags(Flags.Flag.DELETED), true)
                // With UIDPLUS only these messages are expunged.
                if (store.hasCapability("UIDPLUS")) src.expunge(msgs) else src.expunge()
            }
            return msgs.size
        } finally {
            runCatching { src.close(false) }
        }
    }

    /** The folders that hold mail, inbox first, then by name. */
    fun mailFolders(store: IMAPStore): List<Folder> =
        store.defaultFolder.list("*")
            .filter { selectable(it) && it.type and Folder.HOLDS_MESSAGES != 0 }
            .sortedWith(FolderNameComparator(FolderInboxFirstComparator()))

    /** Where a search looks: the \All folder, else every mail folder but trash, junk and drafts. */
    fun searchFolders(account: Account, store: IMAPStore, all: Folder?): List<Folder> {
        if (all != null) return listOf(all)
        val skip = listOfNotNull(
            findSpecial(account.id, store, "\\Trash", TRASH_NAMES),
            findSpecial(account.id, store, "\\Junk", JUNK_NAMES),
            findSpecial(account.id, store, "\\Drafts", DRAFT_NAMES),
        ).map { it.fullName }.toSet()
        return mailFolders(store).filter { it.fullName !in skip }
    }

    /** The Message-IDs in the locked folder, kept out of an \All search. */
    fun lockedMessageIds(store: IMAPStore): Set<String> {
        val f = store.getFolder(MailIndex.LOCKED)
        if (!f.exists()) return emptySet()
        f.open(Folder.READ_ONLY)
        try {
            val msgs = f.messages
            f.fetch(msgs, FetchProfile().apply { add("Message-ID") })
            return msgs.mapNotNull { it.getHeader("Message-ID")?.firstOrNull()?.trim() }.toSet()
        } finally {
            runCatching { f.close(false) }
        }
    }

    /** What [collect] gathers from a message. */
    class Body {
        var text: String? = null
        var html: String? = null
        val attachments = mutableListOf<String>()
        val attachmentTypes = mutableListOf<String>()
        var ics: String? = null
        val attachmentSizes = mutableListOf<Int>()
        val inline = mutableMapOf<String, ByteArray>()
    }

    private enum class Kind { MULTI, TEXT, HTML, ICS, INLINE, FILE }

    private fun kindOf(p: Part): Kind {
        if (p.isMimeType("multipart/*")) return Kind.MULTI
        val attached = Part.ATTACHMENT.equals(p.disposition, true)
        val named = runCatching { p.fileName }.getOrNull() != null
        val cid = (p as? MimePart)?.contentID
        return when {
            p.isMimeType("image/*") && cid != null && !attached -> Kind.INLINE
            attached || named || p.isMimeType("message/rfc822") -> Kind.FILE
            p.isMimeType("text/plain") -> Kind.TEXT
            p.isMimeType("text/html") -> Kind.HTML
            p.isMimeType("text/calendar") || p.isMimeType("application/ics") -> Kind.ICS
            else -> Kind.FILE
        }
    }

    private fun textOf(p: Part): String =
        runCatching { p.content as? String }.getOrNull()
            ?: p.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }

    /**
     * Walks [part] depth first: the first plain and HTML texts (cut at [limit] when above 0),
     * a calendar part, inline images by Content-ID and the rest as attachments, in the order
     * [findAttachment] and [locateAttachment] count them.
     */
    fun collect(part: Part, body: Body, limit: Int) {
        fun cut(s: String) = if (limit > 0 && s.length > limit) s.take(limit) else s
        when (kindOf(part)) {
            Kind.MULTI -> {
                val mp = part.content as Multipart
                for (i in 0 until mp.count) collect(mp.getBodyPart(i), body, limit)
            }
            Kind.TEXT -> if (body.text == null) body.text = cut(textOf(part))
            Kind.HTML -> if (body.html == null) body.html = cut(textOf(part))
            Kind.ICS -> if (body.ics == null) body.ics = textOf(part)
            Kind.INLINE -> {
                val id = (part as MimePart).contentID.trim().removePrefix("<").removeSuffix(">")
                body.inline[id] = part.inputStream.use { it.readBytes() }
            }
            Kind.FILE -> {
                body.attachments += runCatching { part.fileName }.getOrNull()
                    ?: if (part.isMimeType("message/rfc822")) "message.eml" else "attachment"
                body.attachmentTypes += part.contentType.substringBefore(';').trim().lowercase(Locale.ROOT)
                body.attachmentSizes += part.size
                if (body.ics == null && (part.isMimeType("text/calendar") || part.isMimeType("application/ics"))) {
                    body.ics = textOf(part)
                }
            }
        }
    }

    private fun attachmentsOf(p: Part, section: String?, out: MutableList<Pair<Part, String?>>) {
        when (kindOf(p)) {
            Kind.MULTI -> {
                val mp = p.content as Multipart
                for (i in 0 until mp.count) {
                    attachmentsOf(mp.getBodyPart(i), if (section == null) "${i + 1}" else "$section.${i + 1}", out)
                }
            }
            Kind.FILE -> out += p to (section ?: "1")
            else -> Unit
        }
    }

    /** The [i]th attachment as [collect] lists them, or null. */
    fun findAttachment(m: Message, i: Int): Part? = locateAttachment(m, i)?.first

    /** The [i]th attachment and its IMAP body section ("2", "1.3"). */
    fun locateAttachment(m: Message, i: Int): Pair<Part, String?>? {
        val out = mutableListOf<Pair<Part, String?>>()
        attachmentsOf(m, null, out)
        return out.getOrNull(i)
    }

    /** The sender's bare address, lower case. */
    fun addressOf(m: Message): String =
        (m.from?.firstOrNull() as? InternetAddress)?.address?.lowercase(Locale.ROOT) ?: ""

    /** The To and Cc addresses, lower case. */
    fun recipientsOf(m: Message): List<String> =
        listOf(Message.RecipientType.TO, Message.RecipientType.CC)
            .flatMap { runCatching { m.getRecipients(it)?.toList() }.getOrNull().orEmpty() }
            .mapNotNull { (it as? InternetAddress)?.address?.lowercase(Locale.ROOT) }

    private fun header(m: Message, name: String) = runCatching { m.getHeader(name)?.firstOrNull() }.getOrNull()

    private fun summaryOf(account: Account, m: Message, uid: Long, folder: String): MessageSummary {
        val from = m.from?.firstOrNull() as? InternetAddress
        val date = (m.receivedDate ?: m.sentDate)?.time ?: 0L
        // Only the server's own arrival time moves the clock on; a sender can write any Date.
        m.receivedDate?.let { sawServerTime(it.time) }
        val threads = listOf("References", "In-Reply-To")
            .flatMap { h -> m.getHeader(h)?.toList().orEmpty() }
            .flatMap { v -> MSG_ID.findAll(v).map { it.value }.toList() }
            .distinct()
        val precedence = header(m, "Precedence")?.trim()?.lowercase(Locale.ROOT)
        return MessageSummary(
            account.id, account.label, uid,
            from?.personal?.ifBlank { null } ?: from?.address ?: "",
            m.subject?.ifBlank { null } ?: "(no subject)",
            date,
            m.isSet(Flags.Flag.SEEN),
            folder = folder,
            flagged = m.isSet(Flags.Flag.FLAGGED),
            fromAddress = addressOf(m),
            recipients = recipientsOf(m),
            status = WorkStatus.fromFlags(m.flags),
            messageId = header(m, "Message-ID")?.trim() ?: "",
            size = maxOf(m.size, 0),
            hasAttachments = m.isMimeType("multipart/mixed"),
            threadIds = threads,
            bulk = header(m, "List-Id") != null || precedence == "bulk" || precedence == "list",
            importance = MailHeaders.importanceOf(header(m, "Importance"), header(m, "X-Priority")),
            shield = ShieldFlag.fromFlags(m.flags),
        )
    }

    /** Fetches and summarises [msgs] of an open [folder], newest first. */
    fun summaries(account: Account, folder: Folder, msgs: Array<Message>): List<MessageSummary> {
        if (msgs.isEmpty()) return emptyList()
        folder.fetch(msgs, SUMMARY_PROFILE)
        val uids = folder as UIDFolder
        // Reversed first, so mail of the same second keeps the newest (last in the folder) first.
        return msgs.map { summaryOf(account, it, uids.getUID(it), folder.fullName) }.asReversed()
            .sortedWith(DateDescendingComparator())
    }

    /** What the reader shows about a message, read without setting \Seen. */
    fun Message.toPeek(account: Account, uids: UIDFolder, folder: String): MailPeek {
        val body = Body()
        collect(this, body, 4000)
        val plain = body.text ?: body.html?.let { HtmlRender.decode(it.replace(Regex("(?s)<(style|script).*?</\\1>|<[^>]+>"), " ")) } ?: ""
        val links = header(this, "List-Unsubscribe")?.let { h -> Regex("<([^>]+)>").findAll(h).map { it.groupValues[1].trim() }.toList() }.orEmpty()
        val replyTo = (replyTo?.firstOrNull() as? InternetAddress)?.address?.lowercase(Locale.ROOT)
        return MailPeek(
            summaryOf(account, this, uids.getUID(this), folder),
            addressOf(this),
            replyTo?.takeIf { it != addressOf(this) },
            header(this, "Authentication-Results")?.take(400),
            plain.replace(Regex("\\s+"), " ").trim().take(200),
            body.attachments.toList(),
            answered = isSet(Flags.Flag.ANSWERED),
            unsubscribe = links.firstOrNull { it.startsWith("https:", true) } ?: links.firstOrNull { it.startsWith("mailto:", true) },
            oneClick = header(this, "List-Unsubscribe-Post")?.contains("One-Click", true) == true,
        )
    }

    /** A draft with its own Message-ID, flagged \Draft. */
    fun draftMessage(
        account: Account, to: String, cc: String, bcc: String, subject: String, text: String,
        fromAddress: String, fromName: String?,
    ): MimeMessage = DraftMessage(newMessageId(account), session(account)).apply {
        setFrom(InternetAddress(fromAddress.ifBlank { account.email }, fromName ?: account.label))
        if (to.isNotBlank()) setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false))
        if (cc.isNotBlank()) setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc, false))
        if (bcc.isNotBlank()) setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, false))
        setSubject(subject, "UTF-8")
        setText(text, "UTF-8")
        setFlag(Flags.Flag.DRAFT, true)
        saveChanges()
    }

    /** Deletes the message with this Message-ID from an open folder; a blank id does nothing. */
    fun removeByMessageId(folder: Folder, id: String?) {
        if (id.isNullOrBlank()) return
        val hits = folder.search(jakarta.mail.search.HeaderTerm("Message-ID", id))
        if (hits.isEmpty()) return
        folder.setFlags(hits, Flags(Flags.Flag.DELETED), true)
        folder.expunge()
    }

    /** Writes every message of [folder] to [w]; returns the count. */
    fun exportOne(folder: Folder, w: MailExport.MboxWriter, onProgress: (Int, Int) -> Unit): Int {
        folder.open(Folder.READ_ONLY)
        try {
            val msgs = folder.messages
            msgs.forEachIndexed { i, m ->
                val raw = ByteArrayOutputStream().also { m.writeTo(it) }.toByteArray()
                w.add(raw, m.from?.firstOrNull()?.toString() ?: "", m.receivedDate ?: m.sentDate)
                onProgress(i + 1, msgs.size)
            }
            return msgs.size
        } finally {
            runCatching { folder.close(false) }
        }
    }

    private fun headerBlock(m: Part): String =
        (m as? MimePart)?.allHeaderLines?.toList().orEmpty().joinToString("\n")

    /**
     * The text a licence application is read from: the body, the mail's headers, its text
     * files as `[name]` sections and a forwarded mail as a `[forwarded mail]` section.
     */
    fun applicationTextOf(m: MimeMessage): String {
        val sb = StringBuilder()
        fun add(part: Part, forwarded: Boolean) {
            val body = Body()
            collect(part, body, 0)
            if (forwarded) sb.append("\n[forwarded mail]\n").append(headerBlock(part)).append("\n[end headers]\n")
            sb.append(body.text ?: body.html ?: "").append('\n')
            if (!forwarded) sb.append("\n[mail headers]\n").append(headerBlock(part)).append("\n[end headers]\n")
            val files = mutableListOf<Pair<Part, String?>>()
            attachmentsOf(part, null, files)
            for ((f, _) in files) {
                if (f.isMimeType("message/rfc822")) {
                    (runCatching { f.content }.getOrNull() as? Part)?.let { add(it, true) }
                } else if (f.isMimeType("text/*") || f.isMimeType("application/json")) {
                    sb.append("\n[").append(f.fileName ?: "attachment").append("]\n").append(textOf(f)).append('\n')
                }
            }
        }
        add(m, false)
        return sb.toString()
    }

    /** The body text of a mail and its Word, Excel, text and CSV files; PDFs as base64. */
    fun reportContentOf(m: Message): ReportContent {
        val body = Body()
        collect(m, body, 0)
        val sb = StringBuilder(body.text ?: body.html?.let { HtmlRender.decode(it.replace(Regex("(?s)<(style|script).*?</\\1>|<[^>]+>"), " ")) } ?: "")
        val pdfs = mutableListOf<ReportContent.Pdf>()
        val files = mutableListOf<Pair<Part, String?>>()
        attachmentsOf(m, null, files)
        for ((f, _) in files) {
            val name = runCatching { f.fileName }.getOrNull() ?: "attachment"
            val lower = name.lowercase(Locale.ROOT)
            val text = when {
                lower.endsWith(".docx") -> Docx.toText(f.inputStream.use { it.readBytes() })
                lower.endsWith(".xlsx") -> Xlsx.toText(f.inputStream.use { it.readBytes() })
                lower.endsWith(".txt") || lower.endsWith(".csv") -> textOf(f)
                f.isMimeType("application/pdf") || lower.endsWith(".pdf") -> {
                    pdfs += ReportContent.Pdf(name, java.util.Base64.getEncoder().encodeToString(f.inputStream.use { it.readBytes() }))
                    null
                }
                else -> null
            }
            if (text != null) sb.append("\n\n[").append(name).append("]\n").append(text)
        }
        return ReportContent(sb.toString(), pdfs)
    }

    /** The full names of the account's mail folders, inbox first. */
    suspend fun folders(account: Account, password: String): List<String> = withContext(Dispatchers.IO) {
        withStore(account, password) { store -> mailFolders(store).map { it.fullName } }
    }

    /** The text of one mail with its files, for the checks that read them. */
    suspend fun reportText(account: Account, password: String, uid: Long, folderName: String): ReportContent =
        withContext(Dispatchers.IO) {
            withStore(account, password) { store ->
                val folder = store.getFolder(folderName)
                folder.open(Folder.READ_ONLY)
                try {
                    val m = (folder as UIDFolder).getMessageByUID(uid)
                        ?: throw MessagingException("This message is no longer in that folder.")
                    reportContentOf(m)
                } finally {
                    runCatching { folder.close(false) }
                }
            }
        }


    // ---- The operations in the form the program calls them; the work is done in the MailEngine*.kt files. ----

    /** Signs in once and signs out: throws when the server refuses. */
    suspend fun test(account: Account, password: String): Unit = withContext(Dispatchers.IO) { mailEngineTest(account, password) }

    /** A page of a folder, newest first; offset 0 is the newest page. */
    suspend fun recent(account: Account, password: String, limit: Int = 50, folder: String = "INBOX", offset: Int = 0): List<MessageSummary> =
        recent(account, password, folder, offset, limit)

    /** Server search in one folder, or across the mailbox when [folder] is null. */
    fun search(account: Account, password: String, query: MailQuery, limit: Int = 50, folder: String? = null): List<MessageSummary> =
        searchMessages(account, password, folder, query, limit)

    /** Opens a message; with [timeoutMs] the caller stops waiting then, and the read finishes on its own. */
    suspend fun open(
        account: Account, password: String, uid: Long, folder: String = "INBOX",
        markSeen: Boolean = true, textLimit: Int = 0, timeoutMs: Long = 0L,
    ): MessageDetail {
        if (timeoutMs <= 0) return open(account, password, folder, markSeen, uid, textLimit)
        val read = CoroutineScope(Dispatchers.IO).async { open(account, password, folder, markSeen, uid, textLimit) }
        return withTimeout(timeoutMs) { read.await() }
    }

    suspend fun peek(account: Account, password: String, uid: Long, folder: String = "INBOX"): MailPeek =
        peek(account, password, folder, uid)

    suspend fun raw(account: Account, password: String, uid: Long, folder: String, maxBytes: Int = 25_500_000): ByteArray =
        raw(account, password, folder, uid, maxBytes)

    suspend fun applicationText(account: Account, password: String, uid: Long, folder: String): String? =
        com.dalrerio.mail.core.mail.applicationText(account, password, folder, uid)

    suspend fun scan(account: Account, password: String, since: Long, limit: Int): List<MailPeek> =
        scan(account, password, limit, since)

    suspend fun newMail(account: Account, password: String, mark: Mark?): Pair<List<MessageSummary>, Mark> =
        com.dalrerio.mail.core.mail.newMail(account, password, mark)

    suspend fun followUps(account: Account, password: String, windowDays: Int = 30, quietDays: Int = 3): List<FollowUp> =
        followUps(windowDays, quietDays, account, password)

    suspend fun setSeen(account: Account, password: String, uids: List<Long>, seen: Boolean, folder: String): Int =
        setSeen(uids, account, password, folder, seen)

    suspend fun setFlagged(account: Account, password: String, uids: List<Long>, on: Boolean, folder: String): Int =
        setFlagged(uids, account, password, folder, on)

    suspend fun setStatus(account: Account, password: String, uids: List<Long>, status: String?, folder: String): Boolean =
        setStatus(account, password, folder, uids, status)

    suspend fun setShieldFlag(account: Account, password: String, uid: Long, flag: String?, folder: String): Boolean =
        setShieldFlag(account, password, folder, uid, flag)

    suspend fun markAllRead(account: Account, password: String): Int = com.dalrerio.mail.core.mail.markAllRead(account, password)

    suspend fun trash(account: Account, password: String, uids: List<Long>, from: String): Int =
        mailEngineTrash(uids, account, password, from)

    suspend fun archive(account: Account, password: String, uids: List<Long>, from: String): Int =
        com.dalrerio.mail.core.mail.archive(uids, account, password, from)

    suspend fun moveToFolder(account: Account, password: String, uids: List<Long>, name: String, from: String): Int =
        moveToFolder(uids, account, password, name, from)

    suspend fun moveToJunk(account: Account, password: String, uids: List<Long>, from: String): Int =
        com.dalrerio.mail.core.mail.moveToJunk(account, password, from, uids)

    /** Moves the messages into the locked folder, made when missing. */
    suspend fun lock(account: Account, password: String, uids: List<Long>, from: String): Int =
        moveToFolder(uids, account, password, MailIndex.LOCKED, from)

    suspend fun unlock(account: Account, password: String, uids: List<Long>): Int = unlock(uids, account, password)

    suspend fun claim(account: Account, password: String, uid: Long, who: String, folder: String): Boolean =
        com.dalrerio.mail.core.mail.claim(account, password, folder, uid, who, System.currentTimeMillis())

    suspend fun claims(account: Account, password: String, uids: List<Long>, folder: String): Map<Long, SharedDesk.Claim> =
        claims(uids, account, password, folder)

    suspend fun createFolder(account: Account, password: String, name: String, parent: String?): String =
        createFolder(name, account, password, parent)

    suspend fun renameFolder(account: Account, password: String, full: String, newName: String): String =
        renameFolderBlock(newName, account, password, full)

    /** Deletes a user folder, its mail moved to Deleted first; returns how many were moved. */
    suspend fun deleteFolder(account: Account, password: String, full: String): Int =
        withContext(Dispatchers.IO) { this.deleteFolder(account, password, full) }

    suspend fun emptyFolder(account: Account, password: String, full: String): Int =
        withContext(Dispatchers.IO) { emptyFolderBlock(account, password, full) }

    fun specialFolderName(account: Account, password: String, attribute: String): String? =
        com.dalrerio.mail.core.mail.specialFolderName(attribute, account, password)

    /** Every mail folder as `path.mbox` in a zip on [out]; returns the count. */
    fun exportAccount(account: Account, password: String, out: OutputStream, onProgress: (folder: String, done: Int, total: Int) -> Unit): Int =
        exportAccountBlock(account, password, out, onProgress)

    fun exportFolder(account: Account, password: String, folder: String, out: OutputStream, onProgress: (Int, Int) -> Unit): Int =
        exportFolderBlock(account, password, folder, out, onProgress)

    suspend fun saveAttachmentResumable(
        account: Account, password: String, uid: Long, folder: String, index: Int, out: OutputStream,
        spoolDir: File, onProgress: (received: Long, total: Long) -> Unit = { _, _ -> },
    ): Long = saveAttachmentResumableTask(account, password, folder, uid, index, spoolDir, out, onProgress)

    /** Sends through SMTP and files a copy in Sent. */
    suspend fun send(
        account: Account, password: String, to: String, subject: String, body: String,
        fromAddress: String? = null, cc: String = "", bcc: String = "",
        messageId: String = newMessageId(account), inReplyTo: String? = null, references: String? = null,
        attachments: List<OutgoingAttachment> = emptyList(), signatureBlock: SignatureBlock? = null,
        extraHeaders: Map<String, String> = emptyMap(), fromName: String? = null,
    ): Unit = com.dalrerio.mail.core.mail.send(
        account, password, messageId, fromAddress, fromName, to, cc, extraHeaders, bcc, subject,
        inReplyTo, references, signatureBlock, body, attachments,
    )

    /** Whether a copy with this Message-ID already sits in Sent, so a retry doesn't send twice. */
    suspend fun alreadySent(account: Account, password: String, messageId: String): Boolean =
        com.dalrerio.mail.core.mail.alreadySent(messageId, account, password)

    /** Saves the composer's content in Drafts in place of the copy saved before; the new draft's Message-ID, or null. */
    suspend fun saveDraftToServer(
        account: Account, password: String, to: String, cc: String, bcc: String, subject: String, text: String,
        serverId: String? = null, fromAddress: String = account.email, fromName: String? = null,
    ): String? = saveDraftToServer(
        account, to = to, cc = cc, bcc = bcc, subject = subject, text = text, fromAddress = fromAddress,
        fromName = fromName, password = password, previousId = serverId,
    )

    /** Files mail read from .eml, .mbox, .pst or a zip into folders under [root]; mail already there is skipped. */
    suspend fun importMail(
        account: Account, password: String, items: Sequence<MailImport.Item>, root: String = "Imported",
        onProgress: (imported: Int, skipped: Int) -> Unit,
    ): ImportResult = com.dalrerio.mail.core.mail.importMail(account, password, items, root, onProgress)

    /** Copies a whole mailbox into another account, resumable from [progress]. */
    suspend fun moveMailbox(
        from: Account, fromPassword: String, to: Account, toPassword: String, progress: MailboxMove.Progress,
        save: (MailboxMove.Progress) -> Unit, onFolder: (String, Int, Int) -> Unit, stop: () -> Boolean,
    ): MailboxMove.Progress = moveMailboxBody(from, to, progress, fromPassword, stop, save, toPassword, onFolder)

    suspend fun deleteServerDraft(account: Account, password: String, messageId: String): Boolean =
        withContext(Dispatchers.IO) { this.deleteServerDraft(messageId, account, password) }

    /** A hex SHA-1, used for spool file names. */
    fun sha1(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    fun newMessageId(account: Account): String =
        "<${UUID.randomUUID()}@${account.email.substringAfter('@', "eaglemail").ifBlank { "eaglemail" }}>"

    /**
     * Files a copy of a sent mail in Sent, marked read. Gmail and Microsoft 365 file sent mail
     * themselves, except the lab's. Never throws.
     */
    fun keepSentCopy(account: Account, password: String, msg: MimeMessage) {
        val selfFiling = account.provider == Provider.GMAIL || account.provider == Provider.MICROSOFT
        if (selfFiling && !labHost(account.imapHost)) return
        runCatching {
            withStore(account, password) { store ->
                val sent = findSpecial(account.id, store, "\\Sent", SENT_NAMES)
                    ?: store.getFolder("Sent").also { if (!it.exists()) it.create(Folder.HOLDS_MESSAGES) }
                msg.setFlag(Flags.Flag.SEEN, true)
                sent.appendMessages(arrayOf(msg))
            }
        }
    }

    /** Whether [t] comes from having no connection. */
    fun isOffline(t: Throwable): Boolean =
        generateSequence(t) { it.cause.takeIf { c -> c !== it } }.any {
            it is UnknownHostException || it is ConnectException || it is NoRouteToHostException ||
                it is SocketTimeoutException || it is MailConnectException
        }

    private fun chain(t: Throwable) = generateSequence(t) { it.cause.takeIf { c -> c !== it } }

    /** Plain English for a mail error. */
    fun describe(t: Throwable): String = when {
        chain(t).any { it is AuthenticationFailedException } ->
            "The server did not accept the address and password."
        chain(t).any { it is SocketTimeoutException } ->
            "The mail server took too long to answer. Try again in a moment."
        isOffline(t) -> "Can't reach the mail server. Check the internet connection."
        chain(t).any { it is SSLException || it is CertificateException } ->
            "The mail server's security certificate could not be checked, so nothing was sent or read."
        chain(t).any { it.message?.contains("quota", true) == true } ->
            "The mailbox is full. Delete or archive some mail and try again."
        else -> t.message?.takeIf { it.isNotBlank() } ?: t.javaClass.simpleName
    }

    /** As [describe], with the provider's own advice for a refused password. */
    fun describeFor(account: Account, t: Throwable): String =
        if (chain(t).any { it is AuthenticationFailedException }) {
            "The server did not accept the password for ${account.email}." + if (account.signIn != SignIn.OAUTH2) " ${account.provider.help}" else ""
        } else describe(t)
}
