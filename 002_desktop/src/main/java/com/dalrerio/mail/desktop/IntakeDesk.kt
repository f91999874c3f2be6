package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalrerio.mail.core.ai.NoonRow
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.Intake
import com.dalrerio.mail.core.organise.IntakeItem
import com.dalrerio.mail.core.organise.IntakeKind
import com.dalrerio.mail.core.organise.IntakeQueue
import com.dalrerio.mail.core.organise.SavedCheck
import com.dalrerio.mail.core.plan.CertificateReader
import com.dalrerio.mail.core.plan.Feature
import com.dalrerio.mail.core.plan.Profile
import com.dalrerio.mail.core.plan.ProfileExtras
import com.dalrerio.mail.core.sanctions.ArrivalScreening
import java.io.File
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

object IntakeDesk {

    /** The queue — one file, sealed at rest, written through a temp file. */
    val queue: IntakeQueue by lazy {
        val f = File(AppData.dir, "intake.bin")
        IntakeQueue(
            { if (f.exists()) runCatching { AppData.cipher.openFile(f.readBytes()) }.getOrNull() else null },
            { bytes ->
                runCatching {
                    // The sealed bytes go to a temp file first, so a write that dies halfway never
                    // replaces the existing queue file.
                    val tmp = File(f.path + ".tmp"); tmp.writeBytes(AppData.cipher.sealFile(bytes))
                    // If the rename fails, for instance because the target already exists, the temp
                    // file is moved over the old one, replacing it.
                    if (!tmp.renameTo(f)) java.nio.file.Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
                }
            },
        )
    }

    /** Bumped whenever the desk does something that changes what's shown. */
    var version by mutableStateOf(0); private set
    fun changed() { version++ }

    private const val WEEK = 7L * 24 * 60 * 60 * 1000

    /** What's switched on for this profile and plan. */
    fun allowed(): Set<IntakeKind> = buildSet {
        if (Files.shipping() && planAllows(Feature.CORRESPONDENCE_REGISTER)) { add(IntakeKind.NOON); add(IntakeKind.SOF) }
        if (AppData.profile != Profile.PERSONAL) add(IntakeKind.CERTIFICATE)
        if (planAllows(Feature.QUOTE_CHECK)) add(IntakeKind.INVOICE)
    }

    /** Kinds the plan doesn't allow never show,
     *  so turning one off hides what's already in the pile. */
    fun waiting(): List<IntakeItem> {
        val a = allowed()
        // If the queue can't be read, the pile shows as empty.
        return runCatching {
            queue.waiting().filter { it.kind in a }
        }.getOrElse { emptyList() }
    }

    /**
     * Each call reads and filters the queue again.
     */
    fun count(): Int = waiting().size

    /** The message ID, or account and uid when the message has none. */
    fun source(m: MessageSummary): String =
        m.messageId.ifBlank { "${m.accountId}:${m.uid}" }

    /** The message as text, plus its PDF attachments unrolled below it, and the
     *  names of the parts found. */
    private suspend fun read(a: Account, pw: String, m: MessageSummary):
            Pair<String, List<String>>? {
        val content = runCatching { MailEngine.reportText(a, pw, m.uid, m.folder) }.getOrNull()
            ?: return null
        // Bracketed heading lines in the text, then the PDF attachment names.
        val names = Regex("""(?m)^\[([^\]\n]{1,120})\]$""").findAll(content.text)
            .map { it.groupValues[1] }.toList() + content.pdfs.map { it.name }
        val pdfs = content.pdfs.map { p ->
            val t = Shield.pdfText(Base64.getDecoder().decode(p.base64))
            if (t.isBlank()) "" else "[${p.name}]\n$t"
        }
        return (listOf(content.text) + pdfs).joinToString("\n\n") to names
    }

    /** The sync hook: go through what arrived in the last week, screen it and
     *  offer what's recognisable. Kinds already offered are ruled out before
     *  anything is read, and at most 30 bodies are read per sync. */
    suspend fun atSync(a: Account, pw: String, got: List<MessageSummary>) {
        if (Robot.quiet || got.isEmpty()) return
        val settings = queue.settings
        val allowed = allowed()
        // Sanctions screening happens as mail arrives.
        val depth = Sanctions.arrivalDepth()
        val lists = Sanctions.listVersion()
        val now = System.currentTimeMillis()
        var reads = 0
        var queued = 0

        for (m in got) {
            // A date of 0 counts as unknown, and such a message is never skipped for age. WEEK is
            // 604,800,000 ms.
            if (m.date != 0L && m.date <= now - WEEK) continue
            val src = source(m)
            val kinds = if (m.fromAddress.isBlank()) emptyList()
                        else Intake.kindsFor(settings, m.fromAddress, allowed)
                                .filter { !queue.known(it, src) }
            // The screening key is account, folder and uid, separate from the intake source key.
            val sKey = "${a.id}|${m.folder}|${m.uid}"
            val screen = Sanctions.arrivalNeeds(sKey, lists, depth)
            if (kinds.isEmpty() && !screen) continue  // nothing to offer or screen
            // The body is read when there is a kind to consider or screening wants
            // the full depth, within the per-sync limit.
            val full = if ((kinds.isEmpty() && depth != ArrivalScreening.Depth.FULL) || reads >= 30) null
                       else { reads++; read(a, pw, m) }
            // Without a body, screening runs only at HEADERS depth. A message that wanted FULL
            // depth but hit the read limit isn't screened in this sync.
            if (screen && (full != null || depth == ArrivalScreening.Depth.HEADERS))
                runCatching {
                    Sanctions.screenOnArrival(
                        m, sKey, lists, full?.first.orEmpty(),
                        if (full == null) ArrivalScreening.Depth.HEADERS else depth)
                }
            // With no body read, no kind is considered for this message.
            val (text, names) = full ?: continue
            for (k in kinds) if (consider(k, m, src, text, names)) queued++
        }
        told(queued)
    }

    /** Arrivals on the ship network, checked the same way as synced mail. Its
     *  files are decoded straight from the message, without touching the disk. */
    suspend fun atNet(list: List<Net.Kept>) {
        if (Robot.quiet) return
        val now = System.currentTimeMillis()
        val fresh = list.filter {
            // add() returns false for a key already seen, so each message passes at most once per
            // session. It comes last, so only incoming, undeleted, recent messages get marked.
            it.incoming && it.folder != "Deleted" && it.mail.sentAt > now - WEEK && netSeen.add(it.key)
        }
        if (fresh.isEmpty()) return
        val settings = queue.settings
        // Certificates are never taken from ship-network mail.
        val allowed = allowed() - IntakeKind.CERTIFICATE
        val depth = Sanctions.arrivalDepth(true)
        val lists = Sanctions.listVersion()
        var queued = 0
        for (k in fresh) {
            val m = netSummary(k, Net.address)
            // The sender address is lowercased before it is matched against the settings.
            val s = Net.addressOf(k.mail.from).lowercase()
            val net = m.copy(fromAddress = s)
            val src = "net:${k.mail.id}"
            val kinds = Intake.kindsFor(settings, net.fromAddress, allowed, true)
                .filter { !queue.known(it, src) }
            val screen = Sanctions.arrivalNeeds(src, lists, depth)
            if (kinds.isEmpty() && !screen) continue
            val files = k.mail.files.mapNotNull {
                // An attachment whose base64 doesn't decode is dropped, and the rest are still
                // read.
                runCatching { Triple(it.name, it.mime, Base64.getDecoder().decode(it.data)) }.getOrNull()
            }
            // Ship-network files are never written to disk; the decoded bytes go straight to text
            // extraction.
            val text = Intake.withFiles(k.mail.body, files) { Shield.pdfText(it) }
            if (screen) runCatching {
                Sanctions.screenOnArrival(net, src, lists, text, depth, true)
            }
            for (kind in kinds)
                if (consider(kind, net, src, text, k.mail.files.map { it.name })) queued++
        }
        told(queued)
    }

    private fun told(n: Int) {
        // The display version is bumped only when something was actually queued.
        if (n <= 0) return
        version++
        // One summary line, never one alert per document.
        if (MailPrefs.state.notify)
            Alerts.show(
                if (n == 1) "1 item waiting to add" else "$n items waiting to add",
                "Read from new mail. Check and add them under Work › Waiting to add.",
                Alerts.Go(Section.INTAKE),
            )
    }

    private suspend fun consider(k: IntakeKind, m: MessageSummary, src: String,
                                 text: String, names: List<String>): Boolean = runCatching {
        // Any exception in here counts as not queued, so one bad message doesn't stop the loop.
        if (!Intake.looksLike(k, m.subject, text, names)) return@runCatching false
        // Nothing is offered again once it has been filed from this mail.
        when (k) {
            IntakeKind.NOON -> if (MarineDesk.hasNoonFrom(src)) return@runCatching false
            IntakeKind.SOF -> if (MarineDesk.hasSofFrom(src)) return@runCatching false
            IntakeKind.INVOICE -> if (m.messageId.isNotBlank() &&
                SavedDesk.store.of(m.messageId).isNotEmpty()) return@runCatching false
            IntakeKind.CERTIFICATE -> {}
        }
        var item = Intake.read(IntakeItem(
            kind = k, source = src,
            accountId = m.accountId, folder = m.folder, uid = m.uid,
            from = m.from, fromAddress = m.fromAddress, subject = m.subject, date = m.date,
        ), m.subject, text, Organiser.shipZone(), MarineDesk::guessVesselPort)
            ?: return@runCatching false
        // An invoice from mail (not the ship network) is paired with the quote it answers.
        if (k == IntakeKind.INVOICE && m.accountId != "ship-network") {
            quoteCandidates(m)
                .firstOrNull()?.let {
                    item = Intake.withQuote(
                        item, source(it), it.subject, Shield.fullText(it), text)
                }
        }
        queue.offer(item)
    }.getOrDefault(false)

    // ── acting on an item ──────────────────────────────────────────────────────

    /** The item as a message summary, so the mail helpers can take it. */
    fun summaryOf(i: IntakeItem): MessageSummary = MessageSummary(
        i.accountId, "", i.uid, i.from, i.subject, i.date, true, i.folder, false, i.fromAddress,
        messageId = if (i.source.startsWith("net:") || i.source.startsWith("${i.accountId}:")) ""
                    else i.source,
    )

    fun noonRow(i: IntakeItem): NoonRow = MarineDesk.row(NoonEntry(i.noon))
    fun sofEvents(i: IntakeItem): List<SofEv> = i.events.map { SofEv(it.event, it.start, it.end) }
    fun guess(i: IntakeItem): CertificateReader.Guess? = i.cert?.let {
        CertificateReader.Guess(
            if (it.insurance) ProfileExtras.Kind.INSURANCE else ProfileExtras.Kind.CERTIFICATE,
            it.name, it.number, it.party, it.expires, it.issued)
    }

    /** Is there everything needed to file it? */
    fun ready(i: IntakeItem): Boolean = when (i.kind) {
        // A certificate is ready only with a non-blank name and an expiry above 0.
        IntakeKind.CERTIFICATE -> i.cert?.let { it.name.isNotBlank() && it.expires > 0 } ?: false
        IntakeKind.INVOICE -> i.report.isNotBlank()
        IntakeKind.NOON, IntakeKind.SOF -> true
    }

    /** File the item where it belongs, then clear it. */
    fun save(i: IntakeItem) {
        when (i.kind) {
            IntakeKind.NOON -> MarineDesk.addNoon(noonRow(i), i.source)
            IntakeKind.SOF -> MarineDesk.addSof(i.vessel, i.port, sofEvents(i), i.source)
            IntakeKind.CERTIFICATE -> i.cert?.let {
                ProfileDesk.extras.save(AppData.user, ProfileExtras.Item(
                    "",
                    if (it.insurance) ProfileExtras.Kind.INSURANCE
                    else ProfileExtras.Kind.CERTIFICATE,
                    it.name.trim(), it.number.trim(), it.party.trim(), "",
                    it.expires, "From the mail \"${i.subject.take(100)}\"", "", 0L, "",
                ))
                ProfileDesk.version++
            }
            // Kept as a saved quote check, linked to the mail it came from.
            IntakeKind.INVOICE -> SavedDesk.store.add(
                SavedCheck(kind = SavedCheck.Kind.QUOTE, title = i.subject.take(80), text = i.report,
                    ref = summaryOf(i).messageId))
                .also { SavedDesk.changed() }
        }
        // The item is closed only after filing. If filing throws, it stays in the queue.
        queue.close(i.id, IntakeQueue.Outcome.ADDED)
        version++
    }

    fun skip(i: IntakeItem) {
        queue.close(i.id, IntakeQueue.Outcome.SKIPPED); version++
    }

    /** Open the mail behind the item, wherever it came from. */
    fun open(i: IntakeItem): Boolean {
        // Ship-network items open the network view, not a single message.
        if (i.source.startsWith("net:")) { MailJump.goPlace = Place.NETWORK; return true }
        val m = MarineDesk.mailOf(i.source) ?: return false
        MailJump.pending = m; MailJump.goPlace = Place(m.accountId, m.folder); return true
    }

    // Ship-network message keys already looked at in this session.
    private val netSeen = ConcurrentHashMap.newKeySet<String>()
}
