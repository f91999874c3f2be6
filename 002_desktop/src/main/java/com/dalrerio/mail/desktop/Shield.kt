package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageDetail
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.plan.Feature
import com.dalrerio.mail.core.plan.PlanGate
import com.dalrerio.mail.core.plan.PlanTier
import com.dalrerio.mail.core.security.HoldStore
import com.dalrerio.mail.core.security.OrgDomain
import com.dalrerio.mail.core.security.PayeeBook
import com.dalrerio.mail.core.security.PaymentRelease
import com.dalrerio.mail.core.security.PaymentShield
import com.dalrerio.mail.core.security.ReleaseSigners
import com.dalrerio.mail.core.security.SenderTrust
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper

object Shield {
    /**
     * The file is read on first use, not when Shield is loaded.
     */
    val book: PayeeBook by lazy {
        val (l, s) = sealed("payees.bin")
        PayeeBook(l, s)
    }
    val holds: HoldStore by lazy {
        val (l, s) = sealed("held-payments.bin")
        HoldStore(l, s)
    }
    val signers: ReleaseSigners by lazy {
        val (l, s) = sealed("release-signers.bin")
        ReleaseSigners(l, s)
    }
    /** Bumped whenever something changes a hold, so screens redraw. */
    var version by mutableStateOf(0)
        private set

    /**
     * Reads and writes are sealed with the local vault; a file we cannot
     * open is treated as absent.
     */
    private fun sealed(name: String): Pair<() -> ByteArray?, (ByteArray) -> Unit> {
        val f = File(AppData.dir, name)
        return Pair(
            {
                // Null covers both a missing file and one the vault cannot open, so the store
                // starts empty in either case.
                if (!f.exists()) null
                else runCatching { AppData.cipher.openFile(f.readBytes()) }.getOrNull()
            },
            { bytes ->
                runCatching {
                    val tmp = File("${f.path}.tmp")
                    tmp.writeBytes(AppData.cipher.sealFile(bytes))
                    // File.renameTo can fail when the target already exists, so the old file is
                    // deleted and the rename tried once more. Any failure here is swallowed: the
                    // write is lost and a stale .tmp may stay behind.
                    if (!tmp.renameTo(f)) {
                        f.delete()
                        tmp.renameTo(f)
                    }
                }
            },
        )
    }

    /**
     * Whose side of the books this install is on: the signed-in person's
     * name, or "" when the login is password-only.
     */
    fun owner(): String = if (Security.login.passwordMode) "" else AppData.user

    /** Who the payment-release gate demands codes from. */
    fun people(): List<String> = PaymentRelease.people(owner(), signers)

    /**
     * Does this code, read off this authenticator, satisfy the gate?
     * Returns null when accepted, otherwise the reason it was refused.
     */
    fun verify(h: HoldStore.Held, name: String, code: String): String? {
        val s = PaymentRelease.verify(h, name, code, owner(), { Security.login.checkRemoteCode(it) }, signers)
        // Both outcomes go on the record.
        runCatching {
            // A blank authenticator name is recorded under the signed-in user.
            AppData.records.append(
                "SEC",
                name.ifBlank { AppData.user },
                mapOf("event" to if (s == null) "Payment release code accepted" else "Payment release code refused", "key" to h.key),
            )
        }
        return s
    }

    /**
     * Any failure reading the tier or profile turns the shield off rather than failing the caller.
     */
    fun on(): Boolean = runCatching {
        PlanGate.allows(AppData.tier(), AppData.profile, Feature.PAYMENT_SHIELD)
    }.getOrDefault(false)

    /**
     * Whether releasing money takes a second person: the profile has
     * departments and the tier is business or higher.
     */
    fun twoPerson(): Boolean = runCatching {
        // Any failure here means one person suffices.
        AppData.profile.hasDepartments && AppData.tier().atLeast(PlanTier.BUSINESS)
    }.getOrDefault(false)

    /** Who the second pair of hands would be, named rather than implied. */
    fun secondPerson(): String = runCatching { AppData.profile.mainAdmin }.getOrDefault("Main admin")

    /** Addresses that count as ours: the mailboxes of every account. */
    private fun ownOrgs(): Set<String> = Accounts.all().map { it.email }.toSet()
    /** Addresses known from contacts and from correspondents before the given time. */
    private fun knownOrgs(before: Long): Set<String> {
        // If the correspondent index fails, only contact addresses count as known.
        val organisers = Organiser.people.all()
        return (organisers.flatMap { it.emails } +
            runCatching { Organiser.index.correspondents(before) }.getOrDefault(emptySet())).toSet()
    }

    /**
     * Sender trust card for a received mail, or null when the feature is off,
     * the sender is unusable or is one of our own accounts.
     */
    fun trust(
        m: MessageSummary,
        d: MessageDetail,
        screeningHits: Int?,
        payment: Boolean,
    ): SenderTrust.Card? = runCatching {
        if (!PlanGate.allows(AppData.tier(), AppData.profile, Feature.SENDER_TRUST)) return@runCatching null
        if (m.accountId == "ship-network") return@runCatching null
        val sender = d.fromAddress.ifEmpty { m.fromAddress }.lowercase()
        // Anything without an '@' cannot be an address and gets no card.
        if (sender.isBlank() || '@' !in sender) return@runCatching null
        // Mail from one of our own accounts gets no card.
        if (Accounts.all().any { it.email.equals(sender, ignoreCase = true) }) return@runCatching null
        val org = OrgDomain.of(sender)
        val verdicts = PaymentShield.authVerdicts(d.auth)
        SenderTrust.card(
            SenderTrust.Input(
                sender,
                m.date,
                Organiser.index.history(sender, if (OrgDomain.isFreeMail(sender)) "" else org, m.date.takeIf { it > 0 } ?: Long.MAX_VALUE),
                book.payee(sender),
                knownOrgs(m.date.takeIf { it > 0 } ?: System.currentTimeMillis()),
                screeningHits,
                // DMARC failing counts on its own; SPF and DKIM only count
                // when both fail.
                verdicts["dmarc"] == "fail" || (verdicts["spf"] == "fail" && verdicts["dkim"] == "fail"),
                payment,
            )
        )
    }.getOrNull()

    /** Concern about a forwarded body, judged against the payee book and known addresses. */
    fun forwardConcern(body: String): String? = runCatching {
        PaymentShield.forwardConcern(body, book, knownOrgs(System.currentTimeMillis()))
    }.getOrNull()

    fun isHeld(m: MessageSummary): Boolean =
        m.accountId != "ship-network" && holds.isHeld(m)

    /** Why a held mail is not passed on: Reply, Forward and the row menu's forwards all say it. */
    const val held = "This mail is held by the payment shield. Reply and Forward wait until the details are checked by phone; use the known address on the red card to write to the company."

    data class Check(val verdict: PaymentShield.Verdict, val held: HoldStore.Held?, val suspectText: String)

    /**
     * Checks a mail for payment fraud, holding it when the verdict says so.
     * A hold already known, or one flagged by another device, is used as is.
     */
    suspend fun check(m: MessageSummary, d: MessageDetail, text: String, account: Account): Check? {
        if (!on() || m.accountId == "ship-network") return null
        // A known hold wins over a fresh assessment. Its verdict is rebuilt with hold set only
        // while the state is still HELD, and with no reasons.
        holds[HoldStore.keyOf(m)]?.let { h ->
            return Check(
                PaymentShield.Verdict(h.state == HoldStore.State.HELD, emptyList(), h.found, true, OrgDomain.of(h.fromAddress)),
                h,
                text,
            )
        }
        (d.shield ?: m.shield)?.let { f ->
            holds.adopt(m, f, System.currentTimeMillis())?.let { h ->
                runCatching {
                    AppData.records.append(
                        "SEC",
                        AppData.user,
                        mapOf(
                            "event" to "Payment mail held on another device, taken in",
                            "from" to m.fromAddress,
                            "subject" to m.subject,
                        ),
                    )
                }
                version++
                return Check(
                    PaymentShield.Verdict(h.state == HoldStore.State.HELD, emptyList(), h.found, true, OrgDomain.of(h.fromAddress)),
                    h,
                    text,
                )
            }
        }
        val from = d.fromAddress.ifEmpty { m.fromAddress }
        // The detail's sender is preferred over the summary's.
        val first = PaymentShield.Input(m.copy(fromAddress = from), text, d.replyTo, d.auth, threadOrgs = threadOrgs(m))
        // A date of zero or less falls back to now.
        val before = if (m.date > 0) m.date else System.currentTimeMillis()
        val known = knownOrgs(before)
        val quick = PaymentShield.assess(first, book, known, ownOrgs())
        var files: List<String> = emptyList()
        var unreadable = 0
        // Attachments are only read for mail that already looks like payment mail.
        if (quick.payment && d.attachments.isNotEmpty()) {
            val read = readFiles(m, d, account)
            files = read.first
            unreadable = read.second
        }
        // The second assessment runs only when the attachments added text or unreadable files;
        // otherwise the quick verdict stands.
        val v = if (files.isEmpty() && unreadable == 0) quick
        else PaymentShield.assess(first.copy(attachmentTexts = files, unreadableFiles = unreadable), book, known, ownOrgs())
        // Mail text and attachment text are joined with newlines, kept as the suspect text for a
        // hold.
        val all = (listOf(text) + files).joinToString("\n")
        if (v.hold) {
            val h = holds.hold(m, v, System.currentTimeMillis())
            runCatching {
                AppData.records.append(
                    "SEC",
                    AppData.user,
                    mapOf(
                        "event" to "Payment mail held",
                        "from" to from,
                        "subject" to m.subject,
                        "why" to v.reasons.joinToString("; ") { it.reason.title },
                    ),
                )
            }
            // The flag is set on a background thread, so the hold is returned before the server
            // knows of it.
            shareFlag(m, "Eagle_HELD")
            version++
            return Check(v, h, all)
        }
        // Only payment mail teaches the book, and held mail never does because it returned above.
        // Payment mail with nothing found is still learned, with an empty list.
        if (v.payment && v.found.isNotEmpty()) {
            book.learn(from, v.found, if (m.date > 0) m.date else System.currentTimeMillis())
        } else if (v.payment) {
            book.learn(from, emptyList(), if (m.date > 0) m.date else System.currentTimeMillis())
        }
        return Check(v, null, all)
    }

    /** Reads the text of a mail's attachments and counts those that could not be read. */
    private suspend fun readFiles(m: MessageSummary, d: MessageDetail, account: Account): Pair<List<String>, Int> {
        // Without a stored password nothing is read and nothing is counted, so the caller keeps
        // the quick verdict.
        val pw = Accounts.password(account.id) ?: return emptyList<String>() to 0
        val read = runCatching { MailEngine.reportText(account, pw, m.uid, m.folder) }.getOrNull()
            ?: return emptyList<String>() to 0
        // A section header is a whole line "[name]\n", with a name of 1 to 120 characters
        // containing no ']' or newline. Only names that are real attachments count, so bracketed
        // lines in the body do not split it. "[a.txt]\nPay 100\n[b.txt]\nhi" gives "Pay 100\n" and
        // "hi".
        val sections = Regex("(?m)^\\[([^\\]\\n]{1,120})\\]\\n")
            .findAll(read.text)
            .filter { it.groupValues[1] in d.attachments }
            .toList()
        val files = sections.mapIndexed { i, match ->
            read.text.substring(match.range.last + 1, if (i + 1 < sections.size) sections[i + 1].range.first else read.text.length)
        }.toMutableList()
        // Pictures and PDFs without a text layer cannot be read; they are counted.
        var unreadable = d.attachments.count { PICTURE.containsMatchIn(it) }
        for (f in read.pdfs) {
            val t = pdfText(Base64.getDecoder().decode(f.base64))
            if (t.isBlank()) unreadable++ else files.add(t)
        }
        return files to unreadable
    }

    private val PICTURE = Regex("(?i)\\.(jpe?g|png|tiff?|heic|bmp|gif)$")

    /**
     * Everything that would have been read, for showing rather than judging.
     *
     * This writes nothing to the payee book, learns nothing and decides
     * nothing.
     */
    suspend fun fullText(m: MessageSummary): String {
        val account = Accounts.all().firstOrNull { it.id == m.accountId } ?: return ""
        val pw = runCatching { Accounts.password(account.id) }.getOrNull() ?: return ""
        val read = runCatching { MailEngine.reportText(account, pw, m.uid, m.folder) }.getOrNull()
            ?: return ""
        // Unlike readFiles, every PDF's text is appended here and nothing is split into sections
        // or counted.
        return (listOf(read.text) + read.pdfs.map { pdfText(Base64.getDecoder().decode(it.base64)) })
            .joinToString("\n")
    }

    fun pdfText(bytes: ByteArray): String = runCatching {
        Loader.loadPDF(bytes).use { doc ->
            val stripper = PDFTextStripper()
            // Only the first 20 pages are read, so a 35-page PDF yields pages 1 to 20. A PDF that
            // fails to load gives "", which readFiles counts as unreadable.
            stripper.endPage = minOf(doc.numberOfPages, 20)
            stripper.getText(doc)
        }
    }.getOrDefault("")

    /** Records a call-back confirmation for a held mail. */
    fun record(key: String, call: HoldStore.CallBack, suspectText: String): HoldStore.Result {
        val res = holds.record(key, call, suspectText, twoPerson(), book)
        // A refused confirmation changes nothing here: no flag, no record and no redraw.
        if (res !is HoldStore.Result.Refused) {
            // The decision is shared with other devices through a flag on
            // the server copy.
            val held = runCatching { Organiser.index.everything().firstOrNull { HoldStore.keyOf(it.first) == key }?.first }
                .getOrNull()
            // Released clears the server flag and rejected sets the fraud flag. A first
            // confirmation leaves the flag as it is. If the mail is not in the index, no flag is
            // shared, but the record is still written.
            if (held != null) when (res) {
                is HoldStore.Result.Rejected -> shareFlag(held, "Eagle_FRAUD")
                is HoldStore.Result.Released -> shareFlag(held, null)
                else -> {}
            }
            val what = when (res) {
                is HoldStore.Result.Released -> "Held payment mail released"
                is HoldStore.Result.Rejected -> "Held payment mail rejected as fraud"
                else -> "Held payment mail: first confirmation"
            }
            runCatching {
                AppData.records.append(
                    "SEC",
                    call.by,
                    mapOf(
                        "event" to what,
                        "number" to call.number,
                        "spokeTo" to call.spokeTo,
                        "note" to call.note,
                        "key" to key,
                    ),
                )
            }
            version++
        }
        return res
    }

    /** Numbers on file for contacts at this organisation, paired with the contact's name. */
    fun knownNumbers(fromAddress: String): List<Pair<String, String>> {
        val org = OrgDomain.of(fromAddress)
        return Organiser.people.all()
            .filter { c -> c.emails.any { OrgDomain.of(it) == org } }
            .flatMap { c -> c.phones.map { c.name to it } }
    }

    /**
     * Addresses the organisation is known to use, other than the sender's.
     * Empty for a domain nothing has been learned about.
     */
    fun safeAddresses(h: HoldStore.Held): List<String> {
        // For a lookalike, the imitated domain named in the reason is looked
        // up rather than the sender's own.
        val imitated = h.reasons
            .firstOrNull { it.startsWith(PaymentShield.Reason.LOOKALIKE.title) }
            ?.let { Regex("is not ([^ .]+(?:\\.[^ .]+)+)").find(it)?.groupValues?.get(1) }
        // Pulls the first dotted name after "is not " in the lookalike reason. For "...is not
        // example.com." this gives "example.com", because the trailing dot cannot start a further
        // part. With no lookalike reason, or no match, the sender's own organisation is used.
        val org = imitated ?: OrgDomain.of(h.fromAddress)
        return book.payee(org)?.addresses
            ?.filter { it != h.fromAddress.lowercase() }
            ?.sorted()
            .orEmpty()
    }

    /**
     * Checks freshly synced mail: holds the server already flagged are
     * adopted, and a few other mails from outside our own addresses are
     * opened and checked.
     */
    suspend fun checkAtSync(account: Account, password: String, got: List<MessageSummary>) {
        // Nothing runs while Robot.quiet is set or when the sync brought nothing.
        if (!on() || Robot.quiet || got.isEmpty()) return
        val mine = ownOrgs().map { it.lowercase() }.toSet()
        // What the server already caught is adopted before anything is
        // downloaded for it.
        got.forEach { m ->
            m.shield?.let {
                // The redraw happens only when adopt hands back a hold.
                if (holds.adopt(m, it, System.currentTimeMillis()) != null) version++
            }
        }
        val candidates = got
            .filter { it.shield == null && it.fromAddress.lowercase() !in mine && holds[HoldStore.keyOf(it)] == null }
            .take(15) // a bounded read per sync, never the whole mailbox
        // Each mail is wrapped on its own, so one failing download or check does not stop the
        // rest. The body falls back from plain text, to HTML as text, to "".
        for (m in candidates) runCatching {
            val d = MailEngine.open(account, password, m.uid, m.folder, false)
            val body = d.text ?: d.html?.let { htmlAsText(it) } ?: ""
            check(m, d, body, account)
        }
    }

    /**
     * Publishes our verdict as a flag on the server copy. Runs on a daemon
     * thread and ignores failure.
     */
    private fun shareFlag(m: MessageSummary, flag: String?) {
        // The daemon thread keeps the process from waiting on it at exit. runBlocking blocks only
        // this thread, not the caller.
        Thread {
            runCatching {
                val account = Accounts.all().firstOrNull { it.id == m.accountId } ?: return@runCatching
                val pw = Accounts.password(account.id) ?: return@runCatching
                runBlocking { MailEngine.setShieldFlag(account, pw, m.uid, flag, m.folder) }
            }
        }.apply { isDaemon = true }.start()
    }

    /** Sender addresses of the other mails in this mail's thread. */
    private fun threadOrgs(m: MessageSummary): Set<String> = runCatching {
        // The mail itself is left out by uid and folder together, since a uid alone can repeat
        // across folders.
        Organiser.index.thread(m)
            .filterNot { it.uid == m.uid && it.folder == m.folder }
            .map { it.fromAddress }
            .filter { it.isNotBlank() }
            .toSet()
    }.getOrDefault(emptySet())
}
