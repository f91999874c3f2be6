package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.net.DeviceIdentity
import com.dalrerio.mail.core.net.FleetBoard
import com.dalrerio.mail.core.net.ShipOffice
import com.dalrerio.mail.core.plan.SetupPages
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The office side of the fleet: which ship PCs are trusted to report their status, what
 * they reported last, and pushing office data out to every ship by mail.
 */
object Fleet {

    @Serializable
    data class State(
        /** Trusted ships: certificate fingerprint → IMO. */
        val trusted: Map<String, String> = emptyMap(),
        /** Status from signatures not yet trusted, keyed by fingerprint. */
        val pending: Map<String, ShipOffice.ShipStatus> = emptyMap(),
        /** Latest accepted status per IMO. */
        val statuses: Map<String, ShipOffice.ShipStatus> = emptyMap(),
        val lastPushAt: Long = 0,
        /** Board group/tag per IMO. */
        val groups: Map<String, String> = emptyMap(),
    )

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val file: File get() = File(AppData.dir, "fleet.json")

    /** Bumped when the state changes, so the fleet dashboard recomposes. */
    val version = MutableStateFlow(0)

    /**
     * Every read decrypts and parses the file again, so callers take one snapshot. A missing or
     * unreadable file yields an empty State.
     */
    var state: State
        get() = AppData.cipher.readText(file)?.let { runCatching { json.decodeFromString<State>(it) }.getOrNull() }
            ?: State()
        /**
         * This writes the whole state. If two callers read and then write, only the last write
         * survives.
         */
        private set(v) {
            AppData.cipher.writeText(file, json.encodeToString<State>(v))
            version.value++
            // Republish the company over the hub, if one is running.
            runCatching { Net.hub?.pushCompany() }
        }

    /** The fleet dashboard rows: what the crew listed, joined with the board state. */
    fun rows(): List<FleetBoard.Row> {
        val s = state
        return FleetBoard.rows(listed().map { it.imo to it.name }, s.statuses, s.groups)
    }

    /** Set a board group/tag for a listed ship; blank clears it. */
    fun setGroup(imo: String, group: String) {
        // Input "  Tankers  " is stored as "Tankers", and anything past 40 characters is cut.
        val g = group.trim().take(40)
        state = state.copy(groups = if (g.isEmpty()) state.groups - imo else state.groups + (imo to g))
        Net.note("Vessel grouped on the fleet dashboard", mapOf("imo" to imo, "group" to g))
    }

    /** The fleet the crew listed during setup, parsed off the setup answers. */
    fun listed(): List<SetupPages.VesselLine> =
        runCatching {
            SetupPages.fleet(AppData.setup.current()["fleet"] ?: "")
        }.getOrDefault(emptyList())

    /** A ship's status mail: either fold it in or hold it until its sender is trusted. */
    fun received(body: String) {
        val s = state
        val (status, trusted) = ShipOffice.readStatus(body) { it in s.trusted } ?: return
        // A trusted PC reporting under another IMO or site asks to be trusted again instead.
        if (trusted && s.trusted[status.fingerprint] == status.imo) {
            val cur = s.statuses[status.imo]
            // Only a strictly newer report replaces the current one, so duplicates and equal
            // timestamps are dropped.
            if (cur == null || cur.at < status.at)
                state = s.copy(statuses = s.statuses + (status.imo to status))
        } else {
            // Not yet trusted: hold the newest report per fingerprint.
            val held = s.pending[status.fingerprint]
            // Any newer report replaces the held one. A report with at ≤ 0 is never held, and the
            // note fires only when the held report changes.
            if ((held?.at ?: 0L) < status.at) {
                state = s.copy(pending = s.pending + (status.fingerprint to status))
                Net.note("A vessel PC asks to be trusted",
                    mapOf("vessel" to status.vessel, "imo" to status.imo,
                        "fingerprint" to DeviceIdentity.shortForm(status.fingerprint)))
            }
        }
    }

    /** Promote a held certificate: trust it and fold in what it reported. */
    fun trust(fingerprint: String) {
        val s = state
        // An unknown fingerprint changes nothing. A trusted report replaces the IMO's status
        // without a timestamp check.
        val status = s.pending[fingerprint] ?: return
        state = s.copy(
            trusted = s.trusted + (fingerprint to status.imo),
            pending = s.pending - fingerprint,
            statuses = s.statuses + (status.imo to status)
        )
        Net.note("Vessel PC trusted", mapOf("vessel" to status.vessel, "imo" to status.imo))
    }

    fun forget(fingerprint: String) {
        val s = state
        // The ship's status and group stay on the board after its fingerprint is dropped.
        state = s.copy(trusted = s.trusted - fingerprint, pending = s.pending - fingerprint)
    }

    /**
     * Mail the office data to every known ship, addressed to the master's address each
     * trusted ship reported. Returns how many ships were mailed.
     */
    fun pushToShips(kind: String): Int {
        val account = Accounts.all().firstOrNull() ?: return 0
        val password = Accounts.password(account.id) ?: return 0
        val payloads = Company.payloads()
        val (version, body) = payloads[kind] ?: return 0
        val s = state
        // Ships with no reported masterEmail are skipped. Distinct means a shared address is
        // mailed once.
        val recipients = s.trusted.values.mapNotNull { imo -> s.statuses[imo]?.values?.get("masterEmail")?.takeIf { it.isNotBlank() } }.distinct()
        // The update is signed once and the same message goes to every recipient.
        val signed = ShipOffice.update(kind, version, body, Net.deviceIdentity, System.currentTimeMillis())
        var sent = 0
        for (to in recipients) {
            // A failed send is only left out of the count, and the remaining ships are still
            // tried.
            runCatching { runBlocking { MailEngine.send(account, password, to, "Eagle Mail office update", signed) } }
                .onSuccess { sent++ }
        }
        if (sent > 0) {
            // lastPushAt moves only when at least one ship was mailed.
            state = state.copy(lastPushAt = System.currentTimeMillis())
            Net.note("Office update sent to ships", mapOf("kind" to kind, "ships" to "$sent"))
        }
        return sent
    }
}
