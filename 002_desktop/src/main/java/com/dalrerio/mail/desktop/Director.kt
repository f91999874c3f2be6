package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.net.DeviceIdentity
import com.dalrerio.mail.core.net.DirectorLink
import com.dalrerio.mail.core.net.Hub
import com.dalrerio.mail.core.net.Role
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The far end of the Director link.
 *
 * Two roles live here:
 *
 *  - **Office side.** Reports the office status out to the Director's mailbox,
 *    and applies the Director's requests.
 *  - **Director side.** Keeps a register of every office that reports to
 *    this PC, shows its status, and sends requests back.
 */
object Director {

    @Serializable
    data class State(
        val trusted: Map<String, String> = emptyMap(),       // fingerprint -> office key
        val pending: Map<String, DirectorLink.OfficeStatus> = emptyMap(),
        val statuses: Map<String, DirectorLink.OfficeStatus> = emptyMap(),
        val sent: List<Sent> = emptyList(),
        val directorEmail: String = "",          // which Director this office reports to
        val directorFingerprint: String = "",
        val pendingDirector: String = "",        // a Director PC asking to be trusted
        val lastStatusAt: Long = 0,
        val seen: List<String> = emptyList(),
        val log: List<Log> = emptyList(),
    )

    @Serializable
    data class Sent(val request: DirectorLink.Request, val office: String, val to: String,
                    val result: DirectorLink.Result? = null)

    @Serializable data class Log(val at: Long, val what: String)

    /**
     * Unknown keys are skipped so files with extra fields still load. Defaults are written out in
     * full.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val file get() = File(AppData.dir, "director.json")
    val version = MutableStateFlow(0)

    var state: State
        get() = AppData.cipher.readText(file)?.let { runCatching { json.decodeFromString<State>(it) }.getOrNull() } ?: State()
        /**
         * Each write bumps `version`, so watchers can tell the state changed.
         */
        private set(v) { AppData.cipher.writeText(file, json.encodeToString(v)); version.value++ }

    private fun log(s: State, what: String): State =
        s.copy(log = (listOf(Log(System.currentTimeMillis(), what)) + s.log).take(200))

    /** The first mailbox on this PC and its password. */
    private fun mailbox(): Pair<Account, String>? {
        val a = Accounts.all().firstOrNull() ?: return null
        // Returns null when there is no mailbox or no stored password for it.
        return a to (Accounts.password(a.id) ?: return null)
    }

    /** Handles a mail whose subject is a director subject. */
    fun received(subject: String, body: String) {
        when (subject) {
            "Eagle Mail office status" -> statusIn(body)
            "Eagle Mail director request" -> requestIn(body)
            "Eagle Mail director result" -> resultIn(body)
        }
    }

    // --- Director side ---------------------------------------------------

    private fun statusIn(body: String) {
        val st = state
        val (s, known) = DirectorLink.readStatus(body) { st.trusted.containsKey(it) } ?: return
        if (known) {
            // A status not newer than the stored one is dropped, so replayed or out-of-order mails
            // cannot roll an office back. An equal timestamp is dropped too.
            if ((st.statuses[s.key]?.at ?: 0L) >= s.at) return
            state = st.copy(statuses = st.statuses + (s.key to s))
            runCatching { Net.hub?.pushCompany() }
        } else {
            // The same age check applies to offices still waiting for trust. Only the newest
            // request per fingerprint is kept.
            if ((st.pending[s.fingerprint]?.at ?: 0L) >= s.at) return
            state = st.copy(pending = st.pending + (s.fingerprint to s))
            Net.note("An office PC asks to be trusted by the Director",
                mapOf("office" to s.office, "fingerprint" to DeviceIdentity.shortForm(s.fingerprint)))
        }
    }

    /** Trust an office PC so that it may report to this Director. */
    fun trustOffice(fingerprint: String) {
        val st = state
        val s = st.pending[fingerprint] ?: return
        // Trusting moves the pending status into `statuses`, so the office shows at once.
        state = log(st.copy(
            trusted = st.trusted + (fingerprint to s.key),
            pending = st.pending - fingerprint,
            statuses = st.statuses + (s.key to s),
        ), "Office PC trusted: ${s.office}")
        Net.note("Office PC trusted by the Director", mapOf("office" to s.office))
    }

    fun ignoreOffice(fingerprint: String) {
        state = state.let { it.copy(pending = it.pending - fingerprint) }
    }

    fun forgetOffice(key: String) {
        val st = state
        // Every fingerprint bound to this key loses trust. The log falls back to the key when no
        // status is known.
        state = log(st.copy(
            trusted = st.trusted.filterValues { it != key },
            statuses = st.statuses - key,
        ), "Office removed: ${st.statuses[key]?.office ?: key}")
    }

    /** Send a request to an office. Returns any error to show the Director. */
    fun send(office: DirectorLink.OfficeStatus, kind: String, target: String = "", note: String = ""): String? {
        val master = office.values["masterEmail"].orEmpty()
        // The reply address is whatever the office last reported as `masterEmail`.
        if (master.isBlank()) return "This office has not told its Master's mailbox yet."
        val (account, pw) = mailbox() ?: return "Add a mailbox on this PC first."
        val r = DirectorLink.Request(UUID.randomUUID().toString(), kind, target, note.trim(),
            System.currentTimeMillis())
        // A failed send returns a message and records nothing in `sent` or the log.
        return try {
            runBlocking { sendRequest(account, pw, master, r) }
            val st = state
            state = log(st.copy(
                sent = (listOf(Sent(r, office.office, master)) + st.sent).take(200),
            ), "Sent to ${office.office}: ${DirectorLink.Kinds.label(kind)} $target".trim())
            Net.note("Director request sent", mapOf("office" to office.office, "kind" to kind, "target" to target))
            null
        } catch (e: Throwable) {
            "Could not send: ${e.message.orEmpty().take(120)}"
        }
    }

    private fun resultIn(body: String) {
        val st = state
        val result = DirectorLink.readResult(body) { st.trusted.containsKey(it) } ?: return
        // A result is taken only for a request this PC sent that has no result yet. The first
        // result wins, and later duplicates or unknown ids are ignored.
        if (st.sent.none { it.request.id == result.id && it.result == null }) return
        // `first` cannot throw here, because the check above proved a match exists.
        val office = st.sent.first { it.request.id == result.id }.office
        val updated = st.sent.map { if (it.request.id == result.id) it.copy(result = result) else it }
        val what = "$office: ${DirectorLink.Kinds.label(result.kind)} ${result.target} — " +
            (if (result.ok) "done" else "refused: ${result.reason}")
        // An empty target leaves a double space in the line, which is collapsed here.
        state = log(st.copy(sent = updated), what.replace("  ", " "))
    }

    // --- Office side -----------------------------------------------------

    /** Sets the Director mailbox this office reports to. */
    fun setDirectorEmail(email: String) {
        val e = email.trim()
        val st = state
        state = log(st.copy(
            directorEmail = e,
            // Removing the link also forgets the trusted Director PC.
            directorFingerprint = if (e.isBlank()) "" else st.directorFingerprint,
            pendingDirector = "",
        ), if (e.isBlank()) "Director link removed" else "Reports to the Director at $e")
        // Reports at once. A failure is swallowed, and `due` retries later.
        if (e.isNotBlank()) runCatching { sendStatus() }
    }

    /** Trust the Director PC that asked. */
    fun trustDirector() {
        val st = state
        if (st.pendingDirector.isBlank()) return
        state = log(st.copy(directorFingerprint = st.pendingDirector, pendingDirector = ""),
            "Director PC trusted")
        Net.note("Director PC trusted", mapOf("fingerprint" to DeviceIdentity.shortForm(st.pendingDirector)))
    }

    fun ignoreDirector() {
        state = state.let { it.copy(pendingDirector = "") }
    }

    /** Gathers this office's status for the Director. */
    fun statusPayload(): DirectorLink.Payload {
        val c = runCatching { AppData.setup.current() }.getOrDefault(emptyMap())
        val h = Net.hub
        val now = System.currentTimeMillis()
        val health = h?.health(now)
        val licence = runCatching { LicenceState.held()?.body }.getOrNull()
        val seatsUsed = runCatching { LicenceState.seats.state().seats.count { it.active } }.getOrDefault(0)
        // The licensed domain comes first; otherwise the domain of the first mailbox.
        val domain = licence?.bind?.domains?.firstOrNull()
            ?: Accounts.all().firstOrNull()?.email?.substringAfter('@').orEmpty()
        // The company name from setup wins, and the domain is the fallback.
        val office = c["company"].orEmpty().ifBlank { domain }

        val status = mapOf(
            "office" to office,
            "domain" to domain,
            "app" to "1.6.0",
            "ids" to (health?.members?.size ?: 0).toString(),
            "online" to (health?.online ?: 0).toString(),
            "queued" to (health?.queued ?: 0).toString(),
            "waitingOutside" to (health?.waitingOutside ?: 0).toString(),
            "seatsUsed" to seatsUsed.toString(),
            "seatsBought" to (licence?.seats ?: 0).toString(),
            "problems" to (health?.problems(now)?.joinToString(" | ") ?: ""),
            "masterEmail" to Accounts.all().firstOrNull()?.email.orEmpty(),
        )

        val waiting = h?.waitingOutside().orEmpty().map {
            DirectorLink.Waiting(it.mail.id, it.mail.from, it.mail.to, it.mail.subject, it.mail.askedAt)
        }
        val members = h?.state?.members.orEmpty()
            .filter { it.role != Role.MASTER }
            .map { DirectorLink.Member(it.loginId, it.name, it.active) }

        return DirectorLink.Payload(status, waiting, members)
    }

    /** Report now. Returns whether anything was sent. */
    fun sendStatus(): Boolean {
        val director = state.directorEmail
        if (director.isBlank()) return false
        Net.hub ?: return false
        val (account, pw) = mailbox() ?: return false
        runBlocking { sendStatusMessage(account, pw, director) }
        // Only reached after the send returned, so a failed send leaves the timer unchanged.
        state = state.copy(lastStatusAt = System.currentTimeMillis())
        Net.note("Office status sent to the Director", mapOf("to" to director))
        return true
    }

    /** Sends a status when the last one is more than 20 hours old. */
    fun due(now: Long) {
        val st = state
        if (st.directorEmail.isBlank() || Net.hub == null) return
        // 20 hours is 20 × 60 × 60 × 1000 = 72,000,000 ms. A lastStatusAt of 0 makes the first
        // call send.
        if (now - st.lastStatusAt > 20L * 60 * 60 * 1000) runCatching { sendStatus() }
    }

    /** An instruction from the Director. */
    private fun requestIn(body: String) {
        val hub = Net.hub ?: return
        val (r, fp) = DirectorLink.readRequest(body) ?: return
        val st = state
        // Requests are only taken once a Director is set, and only from the
        // trusted Director PC.
        if (st.directorEmail.isBlank()) return
        // An unknown signer is remembered as the one pending Director PC, and a newcomer replaces
        // it. The note fires only when the pending fingerprint changes. The request itself is
        // never applied.
        if (fp != st.directorFingerprint) {
            if (st.pendingDirector != fp) {
                state = st.copy(pendingDirector = fp)
                Net.note("A Director PC asks to be trusted", mapOf("fingerprint" to DeviceIdentity.shortForm(fp)))
            }
            return
        }

        // A status request changes nothing, so it is answered directly. It only reports refused
        // when its id was already seen.
        val result = if (r.kind == "status") {
            DirectorLink.Result(r.id, r.kind, "", true, "Status sent", System.currentTimeMillis())
                .takeIf { r.id !in st.seen }
                ?: DirectorLink.Result(r.id, r.kind, "", false, "This request was already handled", System.currentTimeMillis())
        } else {
            DirectorLink.apply(r, HubOffice(hub), st.seen.toSet(), System.currentTimeMillis())
        }

        // The id is recorded even when the request was refused, so a repeat is refused later. Only
        // the newest 500 ids are kept.
        val updated = state.copy(seen = (listOf(r.id) + st.seen).take(500))
        state = log(updated, "Director request: ${DirectorLink.Kinds.label(r.kind)} ${r.target} — " +
            if (result.ok) "applied" else "refused: ${result.reason}")
        Net.note(if (result.ok) "Director request applied" else "Director request refused",
            mapOf("kind" to r.kind, "target" to r.target, "why" to result.reason))

        val (account, pw) = mailbox() ?: return
        // The reply goes out with the snapshot taken before this request. A failed reply is
        // swallowed, and the status below is still tried.
        runCatching { runBlocking { requestReply(account, pw, st, result) } }
        // Send a fresh status after every request.
        runCatching { sendStatus() }
    }

    /** The office's view of [DirectorLink.Office]. */
    private class HubOffice(private val h: Hub) : DirectorLink.Office {
        override fun admins() = h.state.members.filter { it.role == Role.ADMIN }
            .map { DirectorLink.Member(it.loginId, it.name, it.active) }

        override fun addAdmin(name: String): String? =
            if (h.members.all { it.role != Role.ADMIN }) h.addMember(name, Role.ADMIN)
            else "This office already has an Admin — the spare is a break-glass seat, not a second admin"

        override fun createBreakGlassAdmin(): String? {
            if (h.emergency.pending() != null) return "Wait for the first break-glass Admin to be signed in"
            // Refused while any active member has a role other than ADMIN.
            if (h.members.any { it.role != Role.ADMIN && it.active }) {
                return "This office has a real Admin, so the spare is not needed"
            }
            return h.addMember("Break-glass Admin", Role.ADMIN)
        }

        override fun retract(email: String): String? {
            // The first inbox item whose recipient matches, ignoring case and surrounding spaces.
            val box = h.inbox.items().firstOrNull { it.to.equals(email.trim(), true) }
                ?: return "Not waiting for that address"
            if (box.status != "pending") return "That mail is already being delivered"
            return h.retract(box.id) ?: "Not waiting for that address"
        }
    }
}
