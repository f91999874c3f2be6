package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.organise.ClientFiles
import com.dalrerio.mail.vessel.Persona
import com.dalrerio.mail.vessel.ReportList
import com.dalrerio.mail.vessel.VesselProfile
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The desktop's senders (signing personas), report recipient lists, and the
 * last values used on each report, kept in ship-desk.json through the app's
 * cipher.
 */
object ShipDesk {

    /**
     * Unknown keys are skipped so extra fields in the file don't fail decoding, and encodeDefaults
     * writes every field, even defaults.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    @Serializable data class Sender(
        val id: String,            // the persona id
        val rank: String,          // e.g. Master
        val name: String = "",
        val signature: String = "",
    )

    @Serializable data class Recipients(
        val reportId: String,
        val to: String,
        val cc: String = "",
    )

    @Serializable data class State(
        val senders: List<Sender> = emptyList(),
        val lists: List<Recipients> = emptyList(),
        val zoneMinutes: Int = 0,
        /** reportId -> last-used field values. */
        val last: Map<String, Map<String, String>> = emptyMap(),
    )

    private val file get() = File(AppData.dir, "ship-desk.json")

    var state: State
        get() = AppData.cipher.readText(file)?.let {
            // A missing or undecodable file reads as an empty State, and the next save writes over
            // it.
            runCatching { json.decodeFromString<State>(it) }.getOrNull()
        // Until the desk is first saved, the clock starts at the ship's time given in the setup.
        } ?: State(zoneMinutes = runCatching {
            com.dalrerio.mail.core.plan.SetupPages.shipTime(AppData.setup.current()["shipTime"].orEmpty())
        }.getOrNull() ?: 0)
        set(v) = AppData.cipher.writeText(file, json.encodeToString(v))

    /** The whole outgoing profile: the vessel facts come from setup, the
     *  senders, report lists and last values from here. */
    fun vessel(): VesselProfile {
        // If setup fails, every vessel fact comes out as "".
        val c = runCatching { AppData.setup.current() }.getOrDefault(emptyMap())
        val s = state
        val name = (c["vessel"] ?: "").ifBlank { c["name"] ?: "" }
        // Vessel falls back to the name entry when blank, and master is the first sender whose
        // rank is exactly "Master".
        return VesselProfile(
            name = name,
            // A name entered with its prefix ("MV Example", as the setup shows) keeps it, not "MV MV Example".
            prefix = if (ClientFiles.PREFIX.containsMatchIn(name)) "" else "MV",
            imo = c["imo"] ?: "",
            callSign = c["callSign"] ?: "",
            flag = c["flag"] ?: "",
            master = s.senders.firstOrNull { it.rank == "Master" }?.name ?: "",
            zoneMinutes = s.zoneMinutes,
            personas = s.senders.map { Persona(it.id, it.rank, it.name, it.signature) },
            lists = s.lists.map { ReportList(it.reportId, it.to, it.cc) },
            lastValues = s.last,
        )
    }

    fun saveSender(x: Sender) {
        val s = state
        // Replacing by id moves the saved sender to the end, so saving one Master can change which
        // one comes first.
        state = s.copy(senders = s.senders.filterNot { it.id == x.id } + x)
    }

    fun removeSender(id: String) {
        val s = state
        state = s.copy(senders = s.senders.filterNot { it.id == id })
    }

    fun saveList(x: Recipients) {
        val s = state
        state = s.copy(lists = s.lists.filterNot { it.reportId == x.reportId } + x)
    }

    fun keepValues(reportId: String, values: Map<String, String>) {
        val s = state
        // This replaces the report's whole map and does not merge it.
        state = s.copy(last = s.last + (reportId to values))
    }
}
