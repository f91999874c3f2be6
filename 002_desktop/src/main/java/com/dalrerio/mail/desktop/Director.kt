/*
 * Keeps the Director link for both ends: an office PC mails its status to a Director mailbox and
 * applies the Director's requests, while a Director PC registers reporting offices, shows their
 * status and mails requests back. Everything lives in one `Director.State` value, which is read
 * from and written to a JSON file through AppData.cipher on each access of `state`. Every write
 * bumps `version`, which the composables collect so they re-read the state and redraw. Incoming
 * mails enter through `received`, which picks `statusIn`, `requestIn` or `resultIn` by subject.
 * Status and request mails from an unknown fingerprint are only held as pending until a person
 * trusts that PC.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.net.DeviceIdentity
import com.dalrerio.mail.core.net.DirectorLink
import com.dalrerio.mail.core.net.Hub
import com.dalrerio.mail.core.net.Role
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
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

    /**
     * Whole persisted state of both sides. `trusted` maps an office PC's fingerprint to the office
     * key it was approved under. `pending` holds the latest unapproved status per fingerprint, and
     * `statuses` holds the latest accepted status per office key. `sent` and `log` are newest
     * first and capped at 200 entries. `seen` keeps handled request ids, newest first, capped at
     * 500. A blank directorEmail means the office reports to no Director, and a lastStatusAt of 0
     * means no status has gone out yet.
     */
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

    /**
     * One request the Director sent: the office name, the Master mailbox `to` it was mailed to,
     * and the office's reply. The reply stays null until resultIn matches a result to it by
     * request id.
     */
    @Serializable
    data class Sent(val request: DirectorLink.Request, val office: String, val to: String,
                    val result: DirectorLink.Result? = null)

    /**
     * One log line; `at` is epoch milliseconds from System.currentTimeMillis, and DirectorLog
     * formats it.
     */
    @Serializable data class Log(val at: Long, val what: String)

    /**
     * Unknown keys are ignored, so a file with extra fields still decodes. Defaults are encoded,
     * so every State field is written to the file.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * A getter, so the path is built from AppData.dir on each access rather than fixed once.
     */
    private val file get() = File(AppData.dir, "director.json")
    /**
     * Counter incremented on every write of `state`. DirectorScreen collects it and uses it as the
     * remember key for the state it shows; only the change matters, not the number.
     */
    val version = MutableStateFlow(0)

    /**
     * Not cached: each read goes through the cipher and decodes again, so `state =
     * state.copy(...)` starts from the latest saved value. When the cipher returns null or
     * decoding throws, a default State() is returned instead.
     */
    var state: State
        get() = AppData.cipher.readText(file)?.let { runCatching { json.decodeFromString<State>(it) }.getOrNull() } ?: State()
        /**
         * Private, so only this object writes. Each write saves the whole State first and then
         * bumps version, so a redraw triggered by version reads the new file content.
         */
        private set(v) { AppData.cipher.writeText(file, json.encodeToString(v)); version.value++ }

    /**
     * Prepends the entry and keeps the 200 newest, so the log is newest first; at 200 entries,
     * adding one drops the oldest. It returns a new State without saving it; callers assign the
     * result to `state`.
     */
    private fun log(s: State, what: String): State =
        s.copy(log = (listOf(Log(System.currentTimeMillis(), what)) + s.log).take(200))

    /** The first mailbox on this PC and its password. */
    private fun mailbox(): Pair<Account, String>? {
        // Uses the first account from Accounts.all(). If there is none, or its password lookup
        // gives null, the function returns null and callers treat this PC as having no mailbox.
        val a = Accounts.all().firstOrNull() ?: return null
        return a to (Accounts.password(a.id) ?: return null)
    }

    /** Handles a mail whose subject is a director subject. */
    fun received(subject: String, body: String) {
        // Exact subject match; any other subject is ignored. A status and a result are handled on
        // the Director side, and a request is handled on the office side.
        when (subject) {
            "Eagle Mail office status" -> statusIn(body)
            "Eagle Mail director request" -> requestIn(body)
            "Eagle Mail director result" -> resultIn(body)
        }
    }

    // --- Director side ---------------------------------------------------

    private fun statusIn(body: String) {
        // One snapshot is used for the check and for the update.
        val st = state
        // readStatus is given a test for whether a fingerprint is in `trusted`. It returns the
        // status and whether the fingerprint was known, or null, in which case the mail is
        // dropped.
        val (s, known) = DirectorLink.readStatus(body) { st.trusted.containsKey(it) } ?: return
        // A trusted PC reporting under another office's key asks to be trusted again instead.
        if (known && st.trusted[s.fingerprint] == s.key) {
            // Newest wins: a status whose `at` is not later than the stored one for this key
            // changes nothing, so a repeated or out-of-order mail cannot roll a status back. An
            // unseen key compares against 0.
            if ((st.statuses[s.key]?.at ?: 0L) >= s.at) return
            state = st.copy(statuses = st.statuses + (s.key to s))
            // The push runs only when Net.hub is not null, and any failure is swallowed; the
            // stored status stays either way.
            runCatching { Net.hub?.pushCompany() }
        } else {
            // Same newest-wins rule for `pending`, keyed by fingerprint. One PC has at most one
            // pending entry, and each newer report replaces it and raises the note again.
            if ((st.pending[s.fingerprint]?.at ?: 0L) >= s.at) return
            state = st.copy(pending = st.pending + (s.fingerprint to s))
            Net.note("An office PC asks to be trusted by the Director",
                mapOf("office" to s.office, "fingerprint" to DeviceIdentity.shortForm(s.fingerprint)))
        }
    }

    /** Trust an office PC so that it may report to this Director. */
    fun trustOffice(fingerprint: String) {
        // Moves the pending entry into `trusted` as fingerprint to key, and seeds `statuses` with
        // that pending status, so the office shows at once without waiting for its next report. An
        // unknown fingerprint does nothing.
        val st = state
        val s = st.pending[fingerprint] ?: return
        state = log(st.copy(
            trusted = st.trusted + (fingerprint to s.key),
            pending = st.pending - fingerprint,
            statuses = st.statuses + (s.key to s),
        ), "Office PC trusted: ${s.office}")
        Net.note("Office PC trusted by the Director", mapOf("office" to s.office))
    }

    /**
     * Drops only the pending entry and records nothing. The same PC therefore appears in `pending`
     * again with its next report.
     */
    fun ignoreOffice(fingerprint: String) {
        state = state.let { it.copy(pending = it.pending - fingerprint) }
    }

    /**
     * Removes every fingerprint trusted for this key, along with the stored status. The log text
     * falls back to the key when no status is held. A removed office's next report lands in
     * `pending`, because its fingerprint is no longer in `trusted`.
     */
    fun forgetOffice(key: String) {
        val st = state
        state = log(st.copy(
            trusted = st.trusted.filterValues { it != key },
            statuses = st.statuses - key,
        ), "Office removed: ${st.statuses[key]?.office ?: key}")
    }

    /** Send a request to an office. Returns any error to show the Director. */
    fun send(office: DirectorLink.OfficeStatus, kind: String, target: String = "", note: String = ""): String? {
        // The destination is the office's own reported `masterEmail`, which statusPayload fills
        // with the office's first mailbox. Offices whose status carried no such value cannot be
        // sent requests.
        val master = office.values["masterEmail"].orEmpty()
        if (master.isBlank()) return "This office has not told its Master's mailbox yet."
        // Sent from this PC's first mailbox, the same one mailbox() picks for every mail this
        // object sends.
        val (account, pw) = mailbox() ?: return "Add a mailbox on this PC first."
        // Each request gets a fresh random UUID. The office records it in `seen`, and resultIn
        // uses it to match the reply to its Sent entry.
        val r = DirectorLink.Request(UUID.randomUUID().toString(), kind, target, note.trim(),
            System.currentTimeMillis())
        // Any Throwable becomes the returned error, cut to 120 characters; null means success. The
        // request is stored in `sent` and logged only after sendDirectorRequest returns.
        return try {
            // runBlocking holds the calling thread until the mail call finishes. The callers are
            // click handlers in OfficeCard, most of them inside admin.run.
            runBlocking { sendDirectorRequest(account, pw, master, r) }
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
        // readResult gets the same `trusted` membership test as readStatus; a null return drops
        // the mail.
        val result = DirectorLink.readResult(body) { st.trusted.containsKey(it) } ?: return
        // A result is applied once. It needs a Sent entry with that id whose result is still null,
        // so a repeated result, or one for an id never sent from this PC, changes nothing.
        if (st.sent.none { it.request.id == result.id && it.result == null }) return
        // first cannot throw here, because the check above found a matching entry.
        val office = st.sent.first { it.request.id == result.id }.office
        // Every entry with this id gets the result. Ids are random UUIDs, so normally that is a
        // single entry.
        val updated = st.sent.map { if (it.request.id == result.id) it.copy(result = result) else it }
        val what = "$office: ${DirectorLink.Kinds.label(result.kind)} ${result.target} — " +
            (if (result.ok) "done" else "refused: ${result.reason}")
        // The replace closes the double space left by an empty target. For example, office North,
        // label L and target "" give "North: L  — done", which is stored as "North: L — done".
        state = log(st.copy(sent = updated), what.replace("  ", " "))
    }

    // --- Office side -----------------------------------------------------

    /** Sets the Director mailbox this office reports to. */
    fun setDirectorEmail(email: String) {
        // The input is trimmed. Whether it is set or cleared, any waiting Director PC is dropped
        // from pendingDirector. A new non-blank mailbox keeps the Director fingerprint already
        // held.
        val e = email.trim()
        val st = state
        state = log(st.copy(
            directorEmail = e,
            // Removing the link also forgets the trusted Director PC.
            directorFingerprint = if (e.isBlank()) "" else st.directorFingerprint,
            pendingDirector = "",
        ), if (e.isBlank()) "Director link removed" else "Reports to the Director at $e")
        // Tries a first status at once and swallows failures. sendStatus returns false without
        // sending when there is no hub or mailbox, and then lastStatusAt stays 0.
        if (e.isNotBlank()) runCatching { sendStatus() }
    }

    /** Trust the Director PC that asked. */
    fun trustDirector() {
        // Copies the asking fingerprint into directorFingerprint, which is the only fingerprint
        // requestIn applies requests from. It does nothing when no Director asked. A request that
        // arrived before trusting was dropped, not queued, so the Director must send it again.
        val st = state
        if (st.pendingDirector.isBlank()) return
        state = log(st.copy(directorFingerprint = st.pendingDirector, pendingDirector = ""),
            "Director PC trusted")
        Net.note("Director PC trusted", mapOf("fingerprint" to DeviceIdentity.shortForm(st.pendingDirector)))
    }

    /**
     * Clears the pending Director only. requestIn sets pendingDirector again on the next request
     * from any fingerprint other than directorFingerprint.
     */
    fun ignoreDirector() {
        state = state.let { it.copy(pendingDirector = "") }
    }

    /** Gathers this office's status for the Director. */
    fun statusPayload(): DirectorLink.Payload {
        // Each source is read under runCatching or through null-safe calls. A missing setup,
        // licence or hub gives empty or zero fields instead of failing the whole report.
        val c = runCatching { AppData.setup.current() }.getOrDefault(emptyMap())
        val h = Net.hub
        val now = System.currentTimeMillis()
        val health = h?.health(now)
        val licence = runCatching { LicenceState.held()?.body }.getOrNull()
        // Counts only seats marked active; on any error the count is 0.
        val seatsUsed = runCatching { LicenceState.seats.state().seats.count { it.active } }.getOrDefault(0)
        // The licensed domain comes first; otherwise the domain of the first mailbox.
        val domain = licence?.bind?.domains?.firstOrNull()
            ?: Accounts.all().firstOrNull()?.email?.substringAfter('@').orEmpty()
        // The office name is the setup's `name`, or the domain when that is blank. With no licence
        // and no mailbox, both are empty.
        val office = c["name"].orEmpty().ifBlank { domain }

        // All values are strings. Numbers are sent as decimal text, and missing hub data as "0".
        // OfficeCard reads the values back by these same keys. `problems` joins the hub's problem
        // texts with " | ". `masterEmail` is the address the Director later sends requests to.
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

        // Outside mails waiting for approval, reduced to id, sender, recipient, subject and time.
        // The id comes back from the Director as the target of approve and return requests.
        val waiting = h?.waitingOutside().orEmpty().map {
            DirectorLink.Waiting(it.mail.id, it.mail.from, it.mail.to, it.mail.subject, it.mail.askedAt)
        }
        // Every member except the Master, with login, name and active flag. The login is the
        // target of stop and resume requests.
        val members = h?.state?.members.orEmpty()
            .filter { it.role != Role.MASTER }
            .map { DirectorLink.Member(it.loginId, it.name, it.active) }

        return DirectorLink.Payload(status, waiting, members)
    }

    /** Report now. Returns whether anything was sent. */
    fun sendStatus(): Boolean {
        // Needs, in order, a Director mailbox, a running hub and a mailbox on this PC; any missing
        // one returns false with nothing sent. Send errors are not caught here, so lastStatusAt
        // only moves after a send that returned, and callers wrap this in runCatching.
        val director = state.directorEmail
        if (director.isBlank()) return false
        Net.hub ?: return false
        val (account, pw) = mailbox() ?: return false
        runBlocking { sendDirectorStatus(account, pw, director) }
        // Reads state afresh, so only lastStatusAt changes on top of whatever was saved while the
        // mail went out.
        state = state.copy(lastStatusAt = System.currentTimeMillis())
        Net.note("Office status sent to the Director", mapOf("to" to director))
        return true
    }

    /** Sends a status when the last one is more than 20 hours old. */
    fun due(now: Long) {
        // Each call sends only when lastStatusAt is more than STATUS_EVERY_MS behind `now`. A PC
        // that never sent has lastStatusAt 0, so its first call sends at once. Send errors are
        // swallowed and lastStatusAt stays put, so a later call tries again.
        val st = state
        if (st.directorEmail.isBlank() || Net.hub == null) return
        if (now - st.lastStatusAt > DirectorLink.STATUS_EVERY_MS) runCatching { sendStatus() }
    }

    /** An instruction from the Director. */
    private fun requestIn(body: String) {
        // Only a PC with a running hub acts on requests; without one the mail is dropped.
        val hub = Net.hub ?: return
        // readRequest gives the request and the fingerprint it carries, or null, which drops the
        // mail.
        val (r, fp) = DirectorLink.readRequest(body) ?: return
        val st = state
        // Requests are only taken once a Director is set, and only from the
        // trusted Director PC.
        if (st.directorEmail.isBlank()) return
        // An unknown fingerprint becomes the single pendingDirector, replacing any earlier one,
        // and the note fires only when that value changes. The request itself is dropped.
        if (fp != st.directorFingerprint) {
            if (st.pendingDirector != fp) {
                state = st.copy(pendingDirector = fp)
                Net.note("A Director PC asks to be trusted", mapOf("fingerprint" to DeviceIdentity.shortForm(fp)))
            }
            return
        }

        // A `status` request changes nothing at the office. It is answered ok unless its id is
        // already in `seen`, and the fresh status sent below is the real answer. Every other kind
        // goes to DirectorLink.apply with the seen ids, and apply builds the result against
        // HubOffice(hub).
        val result = if (r.kind == "status") {
            DirectorLink.Result(r.id, r.kind, "", true, "Status sent", System.currentTimeMillis())
                .takeIf { r.id !in st.seen }
                ?: DirectorLink.Result(r.id, r.kind, "", false, "This request was already handled", System.currentTimeMillis())
        } else {
            DirectorLink.apply(r, HubOffice(hub), st.seen.toSet(), System.currentTimeMillis())
        }

        // The id is recorded whether the request was applied or refused, newest first, keeping the
        // 500 newest.
        val updated = state.copy(seen = (listOf(r.id) + st.seen).take(500))
        state = log(updated, "Director request: ${DirectorLink.Kinds.label(r.kind)} ${r.target} — " +
            if (result.ok) "applied" else "refused: ${result.reason}")
        Net.note(if (result.ok) "Director request applied" else "Director request refused",
            mapOf("kind" to r.kind, "target" to r.target, "why" to result.reason))

        // Without a mailbox, no result or status goes back, although the request was already
        // applied and logged.
        val (account, pw) = mailbox() ?: return
        // Failures are swallowed. The Director's Sent entry then stays "Sent, waiting" until a
        // result arrives.
        runCatching { runBlocking { sendDirectorResult(account, pw, st, result) } }
        // Send a fresh status after every request.
        runCatching { sendStatus() }
    }
}

/**
 * The Director console: either the Director's view of the offices reporting to this PC,
 * or this office's own reporting settings.
 */
@Composable
fun DirectorScreen() {
    // Trusting, removing and most requests run through admin.run with a description; Ignore and
    // Ask for status call Director directly.
    val admin = LocalAdmin.current
    val v by Director.version.collectAsState()
    // Director.state is decoded again only when version changes, not on every recomposition.
    val st = remember(v) { Director.state }
    // One format instance, in the default locale, is reused for every date on the page.
    val fmt = remember { SimpleDateFormat("d MMM yyyy HH:mm") }
    // Taken on each recomposition; it decides which offices count as late.
    val now = System.currentTimeMillis()
    var message by remember { mutableStateOf<String?>(null) }
    var filter by remember { mutableStateOf("") }
    // Starts on the office side only when this PC reports to a Director and holds no office
    // statuses. The value is computed once and does not follow later changes to st.
    var officeSide by remember { mutableStateOf(st.directorEmail.isNotBlank() && st.statuses.isEmpty()) }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        PageTitle("Director console")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = !officeSide, onClick = { officeSide = false }, label = { Text("I am the Director") })
            FilterChip(selected = officeSide, onClick = { officeSide = true }, label = { Text("This office reports to a Director") })
        }
        Spacer(Modifier.height(8.dp))
        if (officeSide) {
            OfficeSide(st, fmt)
            message?.let { Text(it) }
        } else {
            // Falls back to a placeholder phrase when this PC has no mailbox.
            val email = Accounts.all().firstOrNull()?.email ?: "this PC's mailbox"
            Text(
                "Each office's Master PC mails a signed status to " + email +
                    " every 20 hours. Give each office this mailbox and this PC's code: " +
                    DeviceIdentity.shortForm(Net.deviceIdentity.fingerprint) + ".",
                style = MaterialTheme.typography.bodySmall,
            )
            if (st.pending.isNotEmpty()) {
                Card(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer),
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text("Offices asking to be trusted", fontWeight = FontWeight.Bold)
                        Text(
                            "Check the code with the office Master by phone (it is on their Director page), then trust it.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Sorted by office name, so the list order does not follow map order.
                        st.pending.values.sortedBy { it.office }.forEach { s ->
                            FlowRow(
                                Modifier.padding(top = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalArrangement = Arrangement.Center,
                            ) {
                                Text(
                                    s.office + " · " + DeviceIdentity.shortForm(s.fingerprint),
                                    Modifier.align(Alignment.CenterVertically),
                                    fontFamily = FontFamily.Monospace,
                                )
                                Button(onClick = {
                                    admin.run("Trusting the PC of " + s.office) { Director.trustOffice(s.fingerprint) }
                                }) { Text("Trust") }
                                OutlinedButton(onClick = { Director.ignoreOffice(s.fingerprint) }) { Text("Ignore") }
                            }
                        }
                    }
                }
            }
            // The ordered list is remembered per version, so a new `now` alone does not reorder
            // it. Totals below are recomputed with each `now`.
            val all = remember(v) { DirectorLink.ordered(st.statuses.values, now) }
            if (all.isEmpty()) {
                Text(
                    "No offices yet. On each office's Master PC: Consoles > Director console > This office reports to a Director, enter this PC's mailbox and Save.",
                    Modifier.padding(vertical = 8.dp),
                )
            } else {
                val t = DirectorLink.totals(all, now)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // The late count shows only when positive; for example, 5 offices with 2 late
                    // reads "5 · 2 late".
                    Stat("Offices", "${t.offices}" + if (t.late > 0) " · ${t.late} late" else "")
                    Stat("People", "${t.online} of ${t.ids} online")
                    Stat("Outside mail waiting", t.waitingOutside.toString())
                    Stat("Seats", "${t.seatsUsed} of ${t.seatsBought}")
                    Stat("Problems", t.problems.toString())
                }
                // Chips appear only for two or more offices. `filter` holds an office key, and an
                // empty value shows all offices.
                if (all.size > 1) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FilterChip(selected = filter.isEmpty(), onClick = { filter = "" }, label = { Text("All") })
                        all.forEach { o ->
                            FilterChip(selected = filter == o.key, onClick = { filter = o.key }, label = { Text(o.office) })
                        }
                    }
                }
                // `said` lets each card post its confirmation or error to the shared message line.
                all.filter { filter.isEmpty() || it.key == filter }.forEach { status ->
                    OfficeCard(status, now, fmt, said = { message = it })
                }
            }
            // The message stays until another action replaces it.
            message?.let {
                CueOn(it)
                Text(it, color = MaterialTheme.colorScheme.primary)
            }
            if (st.sent.isNotEmpty()) {
                HorizontalDivider(Modifier.padding(vertical = 8.dp))
                Text("Requests", style = MaterialTheme.typography.titleSmall)
                // `sent` is newest first, so this lists the 20 newest requests. A refused result
                // uses the error colour, and a request with no result reads "Sent, waiting".
                st.sent.take(20).forEach { s ->
                    val r = s.result
                    val outcome = r?.let { if (it.ok) "Done" else "Refused: " + it.reason } ?: "Sent, waiting"
                    Text(
                        fmt.format(Date(s.request.at)) + " · " + s.office + " · " +
                            DirectorLink.Kinds.label(s.request.kind) + " " + s.request.target + " · " + outcome,
                        color = if (r != null && !r.ok) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            DirectorLog(st, fmt)
        }
    }
}

@Composable
private fun OfficeCard(o: DirectorLink.OfficeStatus, now: Long, fmt: SimpleDateFormat, said: (String) -> Unit) {
    val admin = LocalAdmin.current
    val late = o.late(now)
    // The open flag and the note are remembered per office key, so each card keeps its own values
    // when the list changes.
    var open by remember(o.key) { mutableStateOf(false) }
    var note by remember(o.key) { mutableStateOf("") }
    Card(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        colors = if (late || o.problems().isNotEmpty()) {
            CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
        } else {
            CardDefaults.cardColors()
        },
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(o.office + " · " + o.key, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                Text(
                    if (late) "late: last status " + fmt.format(Date(o.at)) else "status " + fmt.format(Date(o.at)),
                    color = if (late) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            val x = o.values
            FlowRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Values come from the report's string map under the keys statusPayload writes. A
                // missing key shows "0", or an empty text for the app value.
                Stat("People", (x["online"] ?: "0") + " of " + (x["ids"] ?: "0") + " online")
                Stat("Waiting", (x["queued"] ?: "0") + " queued · " + (x["waitingOutside"] ?: "0") + " outside")
                Stat("Seats", (x["seatsUsed"] ?: "0") + " of " + (x["seatsBought"] ?: "0"))
                Stat("App", x["app"] ?: "")
            }
            o.problems().forEach {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // send returns an error string, or null, which is replaced by the confirmation
                // text.
                OutlinedButton(onClick = {
                    said(Director.send(o, "status") ?: "Asked ${o.office} for its status.")
                }) { Text("Ask for status") }
                TextButton(onClick = { open = !open }) {
                    Text(if (open) "Hide details" else "Outside mail and IDs")
                }
                TextButton(onClick = {
                    admin.run("Removing ${o.office} from the Director console") { Director.forgetOffice(o.key) }
                }) { Text("Remove") }
            }
            if (open) {
                // The reason field appears only when mail is waiting. It is shared by every Return
                // button on this card and capped at 300 characters.
                if (o.payload.waiting.isNotEmpty()) {
                    Text("Outside mail waiting for approval", Modifier.padding(top = 6.dp), fontWeight = FontWeight.Medium)
                    OutlinedTextField(
                        note,
                        { note = it.take(300) },
                        Modifier.width(420.dp),
                        label = { Text("Reason for returning") },
                        singleLine = true,
                    )
                }
                o.payload.waiting.forEach { w ->
                    FlowRow(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            w.from + " → " + w.to + ": " + w.subject,
                            Modifier.align(Alignment.CenterVertically),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Button(onClick = {
                            admin.run("Approving ${w.subject} at ${o.office}") {
                                // The waiting mail's id is sent as the request target.
                                said(Director.send(o, "approve", w.id) ?: "Approval sent to ${o.office}.")
                            }
                        }) { Text("Approve") }
                        // Return is enabled only once a reason is typed, and the reason travels as
                        // the request note.
                        OutlinedButton(
                            onClick = {
                                admin.run("Returning ${w.subject} at ${o.office}") {
                                    said(Director.send(o, "return", w.id, note) ?: "Return sent to ${o.office}.")
                                }
                            },
                            enabled = note.isNotBlank(),
                        ) { Text("Return") }
                    }
                }
                if (o.payload.members.isNotEmpty()) {
                    Text("Login IDs", Modifier.padding(top = 6.dp), fontWeight = FontWeight.Medium)
                }
                o.payload.members.forEach { m ->
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            m.name + " (" + m.login + ")" + (if (!m.active) " · stopped" else ""),
                            Modifier.align(Alignment.CenterVertically),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Stop shows for active members and Resume for stopped ones. The button
                        // changes only when a later status reports the new state; the office sends
                        // one after every request.
                        if (m.active) {
                            TextButton(onClick = {
                                admin.run("Stopping ${m.login} at ${o.office}") {
                                    said(Director.send(o, "stop", m.login) ?: "Stop sent to ${o.office}.")
                                }
                            }) { Text("Stop") }
                        } else {
                            TextButton(onClick = {
                                admin.run("Resuming ${m.login} at ${o.office}") {
                                    said(Director.send(o, "resume", m.login) ?: "Resume sent to ${o.office}.")
                                }
                            }) { Text("Resume") }
                        }
                    }
                }
                Text("New IDs and passwords are made by the office Master.", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** This office's side: which Director it reports to, and whether to trust the Director's PC. */
@Composable
private fun OfficeSide(st: Director.State, fmt: SimpleDateFormat) {
    val admin = LocalAdmin.current
    // The field starts again from the saved mailbox whenever directorEmail changes.
    var email by remember(st.directorEmail) { mutableStateOf(st.directorEmail) }
    // Separate from DirectorScreen's message; it holds this side's own confirmations.
    var said by remember { mutableStateOf<String?>(null) }
    Text(
        "The Director sees this office's status and can approve or return outside mail and stop or resume IDs. New IDs and passwords stay with you.",
        style = MaterialTheme.typography.bodySmall,
    )
    Text(
        "This PC's code: " + DeviceIdentity.shortForm(Net.deviceIdentity.fingerprint) + " (the Director checks it once).",
        fontFamily = FontFamily.Monospace,
        style = MaterialTheme.typography.labelMedium,
    )
    // Only a warning: Save stays enabled, and sendStatus then returns false because Net.hub is
    // null.
    if (Net.hub == null) {
        Text(
            "Start the " + AppData.profile.networkName.lowercase(Locale.ROOT) +
                " on this PC first: only the Master's PC reports to the Director.",
            color = MaterialTheme.colorScheme.error,
        )
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.Center) {
        // Input is trimmed and cut to 120 characters while typing. The field shows an error only
        // when there is text without an @.
        OutlinedTextField(
            email,
            { email = it.trim().take(120) },
            Modifier.width(360.dp),
            label = { Text("Director's mailbox") },
            isError = email.isNotBlank() && !email.contains('@'),
            singleLine = true,
        )
        // Enabled only when the text has an @ and differs from the saved mailbox.
        Button(
            onClick = {
                admin.run("Reporting this office to the Director at $email") {
                    // setDirectorEmail also attempts a first status. The confirmation shows even
                    // if that status could not go out, since its errors are swallowed.
                    Director.setDirectorEmail(email)
                    said = "Saved. The first status is on its way."
                }
            },
            Modifier.align(Alignment.CenterVertically),
            enabled = email.contains('@') && email != st.directorEmail,
        ) { Text("Save") }
        if (st.directorEmail.isNotBlank()) {
            OutlinedButton(
                onClick = {
                    admin.run("Stopping reports to the Director") {
                        // Clearing the mailbox also clears the Director fingerprint and any
                        // pending Director.
                        Director.setDirectorEmail("")
                        said = "This office no longer reports to a Director."
                    }
                },
                Modifier.align(Alignment.CenterVertically),
            ) { Text("Stop reporting") }
        }
    }
    if (st.directorEmail.isNotBlank()) {
        // Shows the last send time, or that none has gone out when lastStatusAt is 0.
        Text(
            if (st.lastStatusAt > 0) {
                "Last status sent " + fmt.format(Date(st.lastStatusAt)) + "; the next goes within 20 hours."
            } else {
                "No status sent yet."
            },
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Shown only while a Director PC waits. Trust goes through admin.run, while Ignore clears it
    // directly.
    if (st.pendingDirector.isNotBlank()) {
        Card(
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer),
        ) {
            Column(Modifier.padding(12.dp)) {
                Text(
                    "The Director's PC asks to be trusted: " + DeviceIdentity.shortForm(st.pendingDirector),
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "Check this code with the Director by phone. Until you trust it, its requests are not applied.",
                    style = MaterialTheme.typography.bodySmall,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = {
                        admin.run("Trusting the Director's PC") { Director.trustDirector() }
                    }) { Text("Trust") }
                    OutlinedButton(onClick = { Director.ignoreDirector() }) { Text("Ignore") }
                }
            }
        }
    }
    said?.let {
        CueOn(it)
        Text(it, color = MaterialTheme.colorScheme.primary)
    }
    DirectorLog(st, fmt)
}

@Composable
private fun DirectorLog(st: Director.State, fmt: SimpleDateFormat) {
    // An empty log draws nothing; otherwise the 30 newest entries are shown, newest first.
    if (st.log.isEmpty()) return
    HorizontalDivider(Modifier.padding(vertical = 8.dp))
    Text("Director log", style = MaterialTheme.typography.titleSmall)
    st.log.take(30).forEach {
        Text(fmt.format(Date(it.at)) + " · " + it.what, style = MaterialTheme.typography.bodySmall)
    }
}
