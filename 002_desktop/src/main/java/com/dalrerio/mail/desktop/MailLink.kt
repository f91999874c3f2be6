package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.net.DeviceIdentity
import com.dalrerio.mail.core.net.DirectorLink
import com.dalrerio.mail.core.net.FleetBoard
import com.dalrerio.mail.core.net.NetMail
import com.dalrerio.mail.core.net.ShipOffice
import com.dalrerio.mail.core.net.SignedMail
import com.dalrerio.mail.core.plan.Profile
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The desktop's mail link.
 *
 * It relays EagleNet messages by e-mail, reads office updates, vessel status reports and
 * director messages from the mailbox, and e-mails the daily status report to the office.
 *
 * Office updates are only applied when they come from the trusted office PC; the first
 * update from an unknown one waits until the master trusts it on this PC.
 */
object MailLink {

    /**
     * Keys that State does not have are skipped on read, and every field is written, even when it
     * holds its default.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val file get() = File(AppData.dir, "net-maillink.json")

    /** Bumped each time the state is saved, so screens watching it can recompose. */
    val version = MutableStateFlow(0)

    @Serializable
    data class State(
        val lastScan: Long = 0L, val lastStatusAt: Long = 0L,
        /** The fingerprint of the office PC this PC trusts for update e-mails. */
        val officeFingerprint: String = "",
        /** A waiting request from an office PC this PC does not trust yet. */
        val pendingOffice: String = "",
        val pendingOfficeAt: Long = 0L,
        val relaysIn: Int = 0, val relaysOut: Int = 0
    )

    /**
     * A missing, unreadable or undecodable file gives a default State.
     */
    val state: State get() = AppData.cipher.readText(file)?.let {
        runCatching { json.decodeFromString<State>(it) }.getOrNull()
    } ?: State()

    private fun setState(s: State) {
        AppData.cipher.writeText(file, json.encodeToString(s))
        version.value = version.value + 1
    }

    /** The desktop's mailbox: the first account on this PC and its stored password. */
    private fun mailbox(): Pair<Account, String>? {
        val account = Accounts.all().firstOrNull() ?: return null
        val password = Accounts.password(account.id) ?: return null
        return account to password
    }

    /** Whether this PC has anywhere to send e-mail from. */
    val ready: Boolean get() = mailbox() != null

    @Volatile private var thread: Thread? = null
    /**
     * 5 * 60,000 = 300,000 ms, so one pass every five minutes.
     */
    private const val EVERY_MS = 5 * 60_000L

    /** Starts the background scan. Does nothing when the robot is quiet or when the
     *  scan is already running. */
    fun start() {
        if (Robot.quiet) return
        if (thread?.isAlive == true) return
        thread = Thread({
            while (true) {
                // Catching everything keeps the thread alive. A failed pass is noted and retried
                // after EVERY_MS.
                try { tick() } catch (t: Throwable) {
                    Net.note("Mail link check failed", mapOf("why" to (t.message ?: "")))
                }
                Thread.sleep(EVERY_MS)
            }
        }, "eagle-mail-link").apply { isDaemon = true; start() }
    }

    /** One pass over the mailbox. */
    fun tick() {
        val (account, password) = mailbox() ?: return
        val st = state
        val now = System.currentTimeMillis()

        // 1. Read what has arrived since the last pass.
        val fresh = runBlocking { MailEngine.scan(account, password, st.lastScan, 50) }
        var relaysIn = st.relaysIn
        var newestSeen = st.lastScan
        fresh.filter { it.summary.subject.trim() in
            setOf("EagleNet relay", "Eagle Mail vessel status", "Eagle Mail office update") + DirectorLink.SUBJECTS }
            .forEach { h ->
                val body = runBlocking { MailEngine.open(account, password, h.summary.uid, markSeen = false) }.text
                    ?: return@forEach
                when (h.summary.subject.trim()) {
                    "EagleNet relay" -> if (relayIn(body)) relaysIn++
                    "Eagle Mail vessel status" -> if (AppData.profile == Profile.SHIP_MANAGEMENT)
                        Fleet.received(body)
                    "Eagle Mail office update" -> officeUpdate(body)
                    else -> Director.received(h.summary.subject.trim(), body)
                }
            }
        // Takes the newest date among all fetched messages, not just the handled ones, so lastScan
        // only moves forward and mail with other subjects still advances it.
        fresh.forEach { newestSeen = maxOf(newestSeen, it.summary.date) }

        // 2. Send the hub's messages that are waiting for the mail route.
        var relaysOut = 0
        Net.hub?.relayOut()?.forEach { (member, mail) ->
            runBlocking {
                MailEngine.send(account, password, member.email, "EagleNet relay",
                    SignedMail.relay(mail, Net.deviceIdentity, now))
            }
            relaysOut++
        }

        // Reads state again instead of reusing st, because officeUpdate may have saved a pending
        // office during the loop and st.copy would overwrite it. If a send above throws, the pass
        // ends before this save, so lastScan and both counters stay as they were.
        synchronized(this) {
            setState(state.copy(lastScan = newestSeen, relaysIn = relaysIn,
                relaysOut = state.relaysOut + relaysOut))
        }

        // 3. The daily status report, gated by the profile.
        if ((AppData.profile == Profile.VESSEL || (!AppData.profile.marine &&
                AppData.profile != Profile.PERSONAL && officeEmail.isNotBlank())) && Net.hub != null
            && now - state.lastStatusAt > 20 * 3_600_000L) {
            sendStatus()
        }
        Director.due(now)
    }

    /** Hands a relay message to the hub, or to the member client when there is no hub.
     *  Returns whether the message was accepted. */
    private fun relayIn(body: String): Boolean {
        // When a hub exists, it alone takes the message and the member client is not asked.
        Net.hub?.let { return it.relayIn(body) != null }
        val mail = Net.member?.relayIn(body)
        if (mail != null) Net.note("Message received by mail relay",
            mapOf("subject" to mail.subject))
        return mail != null
    }

    /** Sends a NetMail to [to] by mail relay. Returns whether it was sent. */
    fun relayNow(mail: NetMail, to: String): Boolean {
        val (account, password) = mailbox() ?: return false
        // On any failure the relay counter is unchanged and false is returned.
        return try {
            runBlocking {
                MailEngine.send(account, password, to, "EagleNet relay",
                    SignedMail.relay(mail, Net.deviceIdentity, System.currentTimeMillis()))
            }
            synchronized(this) { setState(state.copy(relaysOut = state.relaysOut + 1)) }
            Net.note("Message sent by mail relay", mapOf("to" to mail.to, "subject" to mail.subject))
            true
        } catch (_: Throwable) { false }
    }

    val officeEmail: String get() = runCatching {
        AppData.setup.current()["officeEmail"].orEmpty() }.getOrDefault("")

    /**
     * The values of the daily status report: the vessel, the hub's health, the sanctions
     * lists, the records head and the current problems, joined by " | ".
     */
    fun statusValues(): Map<String, String> {
        val cfg = runCatching { AppData.setup.current() }.getOrDefault(emptyMap())
        val h = Net.hub?.health(System.currentTimeMillis())
        val vessel = cfg["vessel"].orEmpty().ifBlank { cfg["name"].orEmpty() }
        val imo = cfg["imo"].orEmpty().ifBlank { FleetBoard.siteCode(cfg["name"].orEmpty()) }
        return mapOf(
            "vessel" to vessel,
            "imo" to imo,
            "app" to "1.6.0",
            "network" to Net.hub?.state?.network.orEmpty(),
            "ids" to (h?.members?.size ?: 0).toString(),
            "online" to (h?.online ?: 0).toString(),
            "queued" to (h?.queued ?: 0).toString(),
            "waitingOutside" to (h?.waitingOutside ?: 0).toString(),
            "lists" to Sanctions.listsLine(),
            "recordsHead" to AppData.records.head,
            "standby" to (h?.standby.orEmpty()),
            "masterEmail" to (Accounts.all().firstOrNull()?.email ?: ""),
            "problems" to (h?.let { it.problems(System.currentTimeMillis()).joinToString(" | ") }
                ?: "")
        )
    }

    /** Sends the daily status report to the office by e-mail. */
    fun sendStatus(): Boolean {
        // Without an office address nothing is sent and lastStatusAt is unchanged, so each later
        // pass tries again.
        val to = officeEmail.ifBlank { return false }
        val (account, password) = mailbox() ?: return false
        runBlocking {
            MailEngine.send(account, password, to, "Eagle Mail vessel status",
                ShipOffice.status(statusValues(), Net.deviceIdentity, System.currentTimeMillis()))
        }
        synchronized(this) { setState(state.copy(lastStatusAt = System.currentTimeMillis())) }
        Net.note("Daily status sent to the office", mapOf("to" to to))
        return true
    }

    /**
     * An office update arriving by e-mail. It is applied only when it comes from the trusted
     * office PC; an update from an unknown one is held until the master trusts it.
     */
    private fun officeUpdate(body: String) {
        val (update, fingerprint) = ShipOffice.readUpdate(body) ?: return
        val st = state
        // Trust on first use: an unknown fingerprint waits for the master.
        if (fingerprint != st.officeFingerprint) {
            // A repeat request from the same PC keeps its first pendingOfficeAt and is not noted
            // again. A different unknown PC replaces the waiting one.
            if (st.pendingOffice != fingerprint) {
                synchronized(this) { setState(state.copy(pendingOffice = fingerprint, pendingOfficeAt = System.currentTimeMillis())) }
                Net.note("An office PC asks to be trusted",
                    mapOf("fingerprint" to DeviceIdentity.shortForm(fingerprint)))
            }
            return
        }
        // Only block lists and templates are applied.
        if (update.kind != "blocklist" && update.kind != "templates") return
        Company.received(update.kind, update.version, update.data)
        // Pass the update on to connected members.
        Net.hub?.pushCompany()
        Net.note("Office update applied", mapOf("kind" to update.kind, "version" to update.version))
    }

    /** The master trusts the waiting office PC. */
    fun trustOffice(): Unit = synchronized(this) {
        val st = state
        // Does nothing when no office PC is waiting.
        val pending = st.pendingOffice.ifBlank { return }
        setState(st.copy(officeFingerprint = pending, pendingOffice = "", pendingOfficeAt = 0L))
        Net.note("Office PC trusted", mapOf("fingerprint" to DeviceIdentity.shortForm(pending)))
    }

    /**
     * After this, the next office update starts a new trust request.
     */
    fun forgetOffice() = synchronized(this) { setState(state.copy(officeFingerprint = "", pendingOffice = "")) }
}
