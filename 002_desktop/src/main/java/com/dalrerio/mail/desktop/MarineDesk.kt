package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalrerio.mail.core.ai.DailyReports
import com.dalrerio.mail.core.ai.DailyRow
import com.dalrerio.mail.core.ai.NoonRow
import com.dalrerio.mail.core.ai.SofEvent
import com.dalrerio.mail.core.ai.SofEvents
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.ClientFiles
import com.dalrerio.mail.core.organise.FileEntry
import com.dalrerio.mail.core.organise.Fleet
import com.dalrerio.mail.core.organise.IntakeKind
import com.dalrerio.mail.core.plan.ClientWords
import java.io.File
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The marine operations mini-folder. Noon reports, daily reports and SOF
 * events live in one encrypted file. Every saved entry keeps the mail it
 * came from.
 */
object MarineDesk {

    /**
     * Unknown keys are skipped on load. Defaults are written, so every field lands in the file.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private val file: File get() = File(AppData.dir, "marine.bin")
    private var cache: MarineFile? = null

    var version by mutableStateOf(0)
        private set

    private fun load(): MarineFile {
        // The file is read once. Later reads come from the cache, so changes made to the file on
        // disk are not seen.
        cache?.let { return it }
        // A missing, unreadable or undecodable file gives an empty MarineFile; one that cannot be
        // read is first copied aside, so the next save does not lose it.
        val f = runCatching { AppData.cipher.readText(file)?.let { json.decodeFromString<MarineFile>(it) } }
            .onFailure { runCatching { file.copyTo(File(file.path + ".unreadable"), overwrite = true) } }
            .getOrNull() ?: MarineFile()
        cache = f
        return f
    }

    private fun save(f: MarineFile) {
        // The file is written first. A failed write throws, so memory and version stay as they were.
        AppData.cipher.writeText(file, json.encodeToString(f))
        cache = f
        // Bumping version is what tells Compose readers that the log changed.
        version += 1
    }

    /** Whether AI may be used on this PC. */
    val aiOn: Boolean get() = Ai.claudeOnThisPc

    // ---- the log ---------------------------------------------------------

    fun noon(): List<NoonEntry> = load().noon
    fun daily(): List<DailyEntry> = load().daily
    fun sofs(): List<SofEntry> = load().sofs
    fun sof(id: String): SofEntry? = sofs().firstOrNull { it.id == id }

    fun addDaily(r: DailyRow, source: String = "") = save(
        load().let {
            it.copy(daily = it.daily + DailyEntry(
                r.date, r.from, r.fields.map { p -> listOf(p.first, p.second) }, System.currentTimeMillis(), source))
        })

    /**
     * An index out of range leaves the list unchanged but still saves.
     */
    fun removeDaily(i: Int) = save(
        load().let { f -> f.copy(daily = f.daily.filterIndexed { j, _ -> j != i }) })

    /** Undo a daily cancel: put the row back where it stood. */
    fun restoreDaily(i: Int, e: DailyEntry) = save(
        load().let { f -> f.copy(daily = f.daily.toMutableList().apply { add(i.coerceIn(0, size), e) }) })

    fun addNoon(r: NoonRow, source: String = "") = save(
        load().let {
            it.copy(noon = it.noon + NoonEntry(values(r), r.byAi, System.currentTimeMillis(), source))
        }).also { if (source.isNotBlank())
            // This runs only after the entry is saved. A failure to close the intake source is
            // ignored, so the entry stands.
            runCatching { IntakeDesk.queue.closeSource(IntakeKind.NOON, source); IntakeDesk.changed() } }

    fun removeNoon(i: Int) = save(
        load().let { f -> f.copy(noon = f.noon.filterIndexed { j, _ -> j != i }) })

    /** Undo a noon cancel: put the entry back where it stood. */
    fun restoreNoon(i: Int, e: NoonEntry) = save(
        load().let { f -> f.copy(noon = f.noon.toMutableList().apply { add(i.coerceIn(0, size), e) }) })

    fun addSof(vessel: String, port: String, events: List<SofEv>, source: String = ""): SofEntry {
        val e = SofEntry(UUID.randomUUID().toString(),
            vessel.trim(), port.trim(), events, System.currentTimeMillis(), source)
        save(load().let { it.copy(sofs = it.sofs + e) })
        if (source.isNotBlank())
            runCatching { IntakeDesk.queue.closeSource(IntakeKind.SOF, source); IntakeDesk.changed() }
        return e
    }

    fun removeSof(id: String) = save(load().let { f ->
        f.copy(sofs = f.sofs.filter { it.id != id }) })

    fun updateSof(e: SofEntry) = save(load().let { f ->
        f.copy(sofs = f.sofs.map { if (it.id == e.id) e else it }) })

    /** Undo a SOF cancel: put it back if it is still gone. */
    fun restoreSof(e: SofEntry) {
        val f = load()
        // This does nothing if the id is back already, so repeating an undo never duplicates.
        if (f.sofs.none { it.id == e.id }) save(f.copy(sofs = f.sofs + e))
    }

    // ---- collected ----------------------------------------------------------

    /** Is this mail already folded into a daily report. */
    fun hasDailyFrom(source: String): Boolean =
        source.isNotBlank() && daily().any { it.source == source }

    fun hasNoonFrom(source: String): Boolean =
        source.isNotBlank() && noon().any { it.source == source }

    fun hasSofFrom(source: String): Boolean =
        source.isNotBlank() && sofs().any { it.source == source }

    // ---- exports ------------------------------------------------------------

    fun dailyCsv(from: String = ""): ByteArray {
        val rows = daily().filter { Fleet.matches(it.from, from) }.map { it.row() }
        // The byte order mark lets spreadsheet programs read the file as UTF-8.
        return ("\uFEFF" + DailyReports.csv(rows, ClientWords.EVERYDAY.place))
            .toByteArray(Charsets.UTF_8)
    }

    fun noonCsv(vessel: String = ""): ByteArray {
        val header = "Date,Vessel,Position,Course,Speed (kn),Distance (nm),To go (nm)," +
        "ETA,ROB fuel,ROB diesel,ROB FW,Consumption,Weather,Remarks"
        val body = noon().filter { Fleet.matches(row(it).vessel, vessel) }
            .joinToString("\n") { row(it).csvLine() }
        return ("\uFEFF$header\n$body\n").toByteArray(Charsets.UTF_8)
    }

    fun sofCsv(e: SofEntry, zone: ZoneId): ByteArray {
        val header = "Event,Start,End"
        val body = e.events.joinToString("\n") {
            SofEvent(it.event, it.start, it.end, it.byAi).csvLine(zone)
        }
        return ("\uFEFF$header\n$body\n").toByteArray(Charsets.UTF_8)
    }

    // ---- builders --------------------------------------------------------

    fun values(r: NoonRow): List<String> = listOf(
        r.date, r.vessel, r.position, r.course, r.speed, r.distance, r.toGo,
        r.eta, r.robFuel, r.robDiesel, r.robWater, r.consumption, r.weather, r.remarks,
    )

    fun row(e: NoonEntry): NoonRow {
        // Stored values are padded to 14 so a shorter saved list still reads safely. For example,
        // 10 values leave v[10] to v[13] as "". The indexes follow the order of values().
        val v = e.values + List(14) { "" }
        return NoonRow(v[1], v[0], v[2], v[3], v[4], v[5], v[6],
            v[7], v[8], v[9], v[10], v[11], v[12], v[13], byAi = e.byAi)
    }

    // ---- guessing ------------------------------------------------------

    /** The vessel set up for this installation, or empty. */
    fun ownVessel(): String = runCatching {
        AppData.setup.current()["vessel"].orEmpty()
    }.getOrDefault("")

    fun mailOf(source: String): MessageSummary? {
        // Sources starting with "net:" never match the mail index, so the scan is skipped.
        if (source.isBlank() || source.startsWith("net:")) return null
        return runCatching {
            Organiser.index.everything().firstOrNull {
                // A source is either a Message-ID or "accountId:uid".
                it.first.messageId == source || "${it.first.accountId}:${it.first.uid}" == source
            }?.first
        }.getOrNull()
    }

    /**
     * Guesses vessel and port from a mail: a known vessel file named in it wins,
     * then the vessel the mail itself names, then [ownVessel].
     */
    fun guessVesselPort(subject: String, body: String): Pair<String, String> {
        val (fromMail, port) = SofEvents.vesselPort(subject, body)
        // Only the first 4000 characters of the body are searched for a vessel name or IMO.
        val hay = "$subject\n${body.take(4000)}"
        val ship = runCatching {
            if (Files.on()) Files.store.all().firstOrNull {
                it.kind == FileEntry.Kind.VESSEL &&
                    (it.imo.isNotBlank() && hay.contains(it.imo) || ClientFiles.namesShip(hay, it.name))
            } else null
        }.getOrNull()
        return (ship?.name ?: fromMail.ifBlank { ownVessel() }) to port
    }
}
