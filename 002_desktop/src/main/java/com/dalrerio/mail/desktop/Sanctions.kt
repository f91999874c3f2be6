package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.plan.Feature
import com.dalrerio.mail.core.plan.Profile
import com.dalrerio.mail.core.sanctions.ArrivalScreening
import com.dalrerio.mail.core.sanctions.ArrivalSeen
import com.dalrerio.mail.core.sanctions.Hit
import com.dalrerio.mail.core.sanctions.ListStore
import com.dalrerio.mail.core.sanctions.ListUpdater
import com.dalrerio.mail.core.sanctions.OwnParties
import com.dalrerio.mail.core.sanctions.PartyFinder
import com.dalrerio.mail.core.sanctions.SanctionsCases
import com.dalrerio.mail.core.sanctions.ScreeningRecord
import com.dalrerio.mail.core.sanctions.Strength
import com.dalrerio.mail.core.sanctions.VesselTrail
import com.dalrerio.mail.core.sanctions.Watched
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Desktop wiring for sanctions-list screening: the lists are downloaded into the data dir and
 * screened against locally.
 *
 * Mail is screened where it is read ([screenOnce] / [screenAtSync] / [screenOnArrival]) and an
 * own-ship pass runs daily ([ownCheck]). Every screening writes a record entry and, on a firm
 * match, opens or deepens a [SanctionsCases] case.
 */
object Sanctions {

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * 24 × 60 × 60 × 1000 ms, one day.
     */
    private const val DAY = 86_400_000L

    val store: ListStore by lazy { ListStore(File(AppData.dir, "sanctions.db")) }
    private val updater by lazy { ListUpdater(store, File(AppData.dir, "downloads")) }
    val record by lazy { ScreeningRecord(AppData.records, store, ::listsLine) }
    val cases by lazy { SanctionsCases(AppData.records) }

    /** Where each vessel was seen, so a later designation can be linked back to mail seen
     *  before it. Persisted encrypted in the data dir. */
    val trail: VesselTrail by lazy {
        // Separate from json because defaults are not encoded here.
        val j = Json { ignoreUnknownKeys = true }
        val ser = ListSerializer(VesselTrail.Sighting.serializer())
        val file = File(AppData.dir, "vessel-trail.json")
        VesselTrail(
            load = {
                try { j.decodeFromString(ser, AppData.cipher.readText(file)!!) }
                catch (e: Throwable) { emptyList() }
            },
            save = { sightings ->
                try { AppData.cipher.writeText(file, j.encodeToString(ser, sightings)) }
                catch (e: Throwable) { /* best effort */ }
            }
        )
    }

    /** Bumped whenever a case is opened, so the section redraws. */
    val casesVersion = MutableStateFlow(0)

    /** Live status while an update is running, shown in the section. */
    val progress = MutableStateFlow("")

    /** Short lines for re-screens and arrivals that matched, kept (at most 50) and persisted
     *  encrypted so they survive a restart. */
    val alerts = MutableStateFlow<List<String>>(emptyList())
    private val lines = ListSerializer(String.serializer())
    /**
     * SupervisorJob keeps one failed child from cancelling the scope and the hourly loop with it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Read and written only inside the synchronized start().
     */
    private var started = false

    /** The last exported list bundle, keyed by the list version it was read at, so repeated
     *  requests get the copy already taken rather than re-reading the database. */
    @Volatile private var shared: Pair<String, ByteArray>? = null

    /** When we last took the lists from the hub, for the section's status line. */
    val sharedAt = MutableStateFlow(0L)

    /** What this run has already screened, so reopening a message screens its parties only
     *  once. Keyed by the caller's key, or by account + folder + uid for synced mail. */
    private val screened = ConcurrentHashMap<String, List<Hit>>()

    /** The screening record entry id for each message screened via [screenOnce]. */
    private val entryOf = ConcurrentHashMap<String, String>()

    /** What this install has already checked on arrival, so re-fetching does not re-screen a
     *  message against the same list version. Sealed with the app cipher and written via a
     *  temporary file; an unreadable file is treated as nothing checked yet. */
    private val arrival by lazy {
        // An absent or unreadable file loads as null.
        val f = File(AppData.dir, "sanctions-arrival.bin")
        ArrivalSeen(
            load = { if (f.exists()) runCatching { AppData.cipher.openFile(f.readBytes()) }.getOrNull() else null },
            save = { bytes ->
                runCatching {
                    val tmp = File(f.path + ".tmp")
                    tmp.writeBytes(AppData.cipher.sealFile(bytes))
                    // renameTo can fail when the target already exists on some platforms, so the
                    // old file is deleted and the rename is tried once more.
                    if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
                }
            },
        )
    }

    // ---- Preferences (one json document, local) -------------------------------------------

    private val prefsFile get() = File(AppData.dir, "sanctions-prefs.json")
    private val alertsFile get() = File(AppData.dir, "sanctions-alerts.json")

    /**
     * Every read decrypts and decodes the file, and an unreadable or absent file yields the
     * defaults. Callers take one copy per operation. Writes are not caught, so a failed write
     * reaches the caller.
     */
    var prefs: SanctionsPrefs
        get() = try { json.decodeFromString(SanctionsPrefs.serializer(), AppData.cipher.readText(prefsFile)!!) }
            catch (e: Throwable) { SanctionsPrefs() }
        set(v) = AppData.cipher.writeText(prefsFile, json.encodeToString(SanctionsPrefs.serializer(), v))

    fun clearAlerts(): Unit = synchronized(alerts) {
        alerts.value = emptyList()
        try { alertsFile.delete() } catch (e: Throwable) { /* best effort */ }
    }

    /** Adds alert lines and saves them, under the same lock as clearing. */
    private fun addAlerts(new: List<String>): Unit = synchronized(alerts) {
        alerts.value = (alerts.value + new).distinct().takeLast(50)
        try { AppData.cipher.writeText(alertsFile, json.encodeToString(lines, alerts.value)) } catch (e: Throwable) { /* best effort */ }
    }

    /** Turn re-screen results into alert lines, open cases for firm matches and page the
     *  operator about possible ones. */
    private fun raise(fresh: List<Pair<Watched, Hit>>, how: String) {
        if (fresh.isEmpty()) return
        // Duplicates are dropped before trimming, and the oldest lines go first. For example, 48
        // held plus 5 new distinct lines keeps the last 50, so the 3 oldest are lost.
        addAlerts(fresh.map { (w, h) -> "${w.name} may be ${h.listed.name} (${h.listed.source.label})" })

        // Firm matches open a case on the same path as screened mail. Possible matches page
        // instead (below) and get no case of their own.
        fresh.filter { it.second.strength != Strength.POSSIBLE }.forEach { (w, h) ->
            try { openCase("", h, "Watchlist re-screened ($how): ${w.name}") } catch (e: Throwable) { /* a list change must not fail on our account */ }
        }

        // A possible match is paged to the operator rather than only sitting in the list.
        val possible = fresh.filter { it.second.strength == Strength.POSSIBLE }
        if (possible.isNotEmpty()) {
            try {
                // A single possible match is named. Several are counted, and the body names at
                // most the first three.
                Alerts.red(
                    if (possible.size == 1) "Sanctions: possible match for ${possible[0].first.name}"
                    else "Sanctions: ${possible.size} possible matches on the watchlist",
                    possible.take(3).joinToString("; ") { "${it.first.name} may be ${it.second.listed.name}" } +
                        ". Check before dealing with them.",
                    Alerts.Go(Section.SANCTIONS)
                )
            } catch (e: Throwable) { /* alerting must never fail the screen */ }
        }
    }

    // ---- Scheduled work ---------------------------------------------------------------------

    /** Restore the saved alerts and start the hourly tick that runs the daily list update and
     *  the daily own-ship check when they are due. Idempotent. */
    @Synchronized
    fun start() {
        if (started) return
        started = true
        // A missing or unreadable file leaves the alerts empty.
        try { alerts.value = json.decodeFromString(lines, AppData.cipher.readText(alertsFile)!!) } catch (e: Throwable) { /* absent yet */ }
        // One hourly tick deciding from the persisted timestamps whether any due work runs.
        scope.launch {
            while (true) {
                // One read per tick, so both checks see the same settings.
                val p = prefs
                // Work runs only once more than 24 hours have passed. With the hourly tick, it
                // starts up to an hour after it falls due.
                if (p.enabled && System.currentTimeMillis() - p.lastCheck > DAY) {
                    // This branch leaves prefs untouched. lastCheck moves only when importShared
                    // takes a bundle.
                    if (Net.mode != Net.Mode.MEMBER) runCatching { update(force = false) }
                    else Net.member?.askLists(store.version())   // in member mode the lists are asked for instead of downloaded
                }
                if (p.enabled && !store.isEmpty() && System.currentTimeMillis() - p.lastOwnCheck > DAY) {
                    // A failure is swallowed so the loop keeps ticking.
                    runCatching { ownCheck() }
                }
                delay(60 * 60 * 1000L)            // read the clock once an hour; the work is daily
            }
        }
    }

    /** Export the stored lists as one bundle, keyed by the list version, cached until the
     *  version changes. Null when there is nothing to give. */
    @Synchronized
    fun shareLists(): Pair<String, ByteArray>? {
        if (store.isEmpty()) return null
        val version = store.version()
        // A cached bundle is reused only while the list version is unchanged. Any new version
        // exports again.
        shared?.let { if (it.first == version) return it }
        val scratch = File(AppData.dir, "downloads/share-lists.db")
        scratch.parentFile.mkdirs()
        store.exportTo(scratch)              // one read of the database per list version
        // The bytes are kept in memory and the scratch file is removed straight away.
        return (version to scratch.readBytes()).also { shared = it; scratch.delete() }
    }

    /** Take a list bundle from the hub and import it into the local store, then re-screen the
     *  watchlist. Does nothing when the same version is already held. */
    fun importShared(bytes: ByteArray, version: String) {
        // An equal version returns before anything is written, imported or re-screened.
        if (this.store.version() == version) return          // already holding this version
        val file = File(AppData.dir, "downloads/from-hub.db")
        file.parentFile.mkdirs()
        // importFrom reads a file, so the bytes are written out first. The finally block removes
        // that file whether the import succeeds or fails.
        file.writeBytes(bytes)
        try {
            progress.value = "Taking the lists from the hub…"
            val installed = this.store.importFrom(file)
            // Taking a copy counts as a completed update, dated when we took them.
            prefs = prefs.copy(lastCheck = System.currentTimeMillis(), lastError = "")
            sharedAt.value = System.currentTimeMillis()
            runCatching { AppData.records.append("SC", AppData.user, mapOf("event" to "Sanctions lists taken from the hub", "lists" to installed.joinToString { it.label })) }
            // Symmetric with a download: screen the watchlist now.
            val fresh = record.rescreen("Eagle Mail (lists from the hub)")
            raise(fresh, "lists from the hub")
        } finally {
            file.delete()
            progress.value = ""
        }
    }

    /** Download the selected lists now, then re-screen the watchlist against them. */
    suspend fun update(force: Boolean): ListUpdater.Result {
        try {
            val result = updater.update(prefs.sources, force = force) { progress.value = it }
            progress.value = "Screening the watchlist…"
            // A routine update with no changed lists skips the re-screen. A forced update always
            // re-screens.
            val fresh = if (result.changed.isEmpty() && !force) emptyList() else record.rescreen("Eagle Mail (list update)")
            raise(fresh, "list update")
            // Record when the check ran and which lists failed, shown in the section.
            prefs = prefs.copy(
                lastCheck = result.at,
                lastError = result.failed.entries.joinToString("; ") { "${it.key.label}: ${it.value}" }.take(300),
            )
            return result
        } finally { progress.value = "" }
    }

    /** The lists held and when each was updated, for the screening record. */
    fun listsLine(): String {
        val df = SimpleDateFormat("d MMM yyyy", Locale.ENGLISH)
        // Lists with no entries are left out, and the rest follow the source order. For example:
        // "A 3 Mar 2024, B 5 Mar 2024". With none held, the line reads "No lists downloaded".
        return store.info().filter { it.count > 0 }.sortedBy { it.source.ordinal }.joinToString(", ") { "${it.source.label} ${df.format(Date(it.updated))}" }.ifEmpty { "No lists downloaded" }
    }

    // ---- Screening entry points --------------------------------------------------------------

    fun screeningMail(): Boolean = prefs.let { it.enabled && it.screenMail } && !store.isEmpty()

    /** Screen one inbound mail's parties, once per key per run. A no-op when the feature or
     *  mail screening is off, or no lists are held. */
    fun screenOnce(key: String, from: String, subject: String, text: String): List<Hit> {
        // The cache is checked before the settings, so a key screened earlier in this run keeps
        // returning its hits after screening is switched off.
        screened[key]?.let { return it }
        val p = prefs
        if (!p.enabled || !p.screenMail || store.isEmpty()) return emptyList()
        // onEntry fires only when parties were found, because screenMail returns before recording
        // otherwise; entryOf therefore holds only keys that produced a record entry.
        val hits = screenMail(from, subject, text, AppData.user, onEntry = { entryOf[key] = it })
        screened[key] = hits
        return hits
    }

    /** The screening entry that recorded [key]'s check, if it has been screened this run. */
    fun screeningIdOf(key: String): String? = entryOf[key]

    /** Screen one mail's parties and record the screening. Firm matches open or deepen a case;
     *  possible matches are returned but get no case of their own. */
    fun screenMail(from: String, subject: String, text: String, by: String, context: String = "Inbox", onEntry: (String) -> Unit = {}): List<Hit> {
        val p = prefs
        if (!p.enabled || !p.screenMail || store.isEmpty()) return emptyList()
        val email = Regex("<([^>]+)>").find(from)?.groupValues?.get(1) ?: from.trim()
        val name = from.substringBefore('<').trim().trim('"')
        val listed = PartyFinder.find(name, email, subject + "\n" + text)
        if (listed.isEmpty()) return emptyList()
        val (entry, hits) = record.screen(listed, "Mail from $email: $subject", context, by)
        onEntry(entry.id)
        // Also look at the vessel trail, so a mail from a vessel earlier seen with a listed one
        // is caught; hits already found directly are not repeated.
        val linked = runCatching { trail.linked(listed, email, store) }.getOrElse { emptyList() }
            .filter { l -> hits.none { it.listed.key == l.listed.key || it.listedKeys.contains(l.listed.key) } }
        // Remember where this was seen, so that later designations can be linked back to it.
        runCatching { trail.record(hits, listed, email, System.currentTimeMillis(), "Mail from $email: $subject") }
        val all = hits + linked
        all.filter { it.strength != Strength.POSSIBLE }.forEach { openCase(entry.id, it, "Mail from $email: $subject") }
        return all
    }

    /** Open or deepen the case for one hit, alerting only when a new case was opened. */
    private fun openCase(screeningId: String, h: Hit, where: String) {
        // The open-case count is compared before and after, to tell a new case from one that was
        // only deepened.
        val before = this.cases.open().size
        val c = this.cases.open(screeningId, h, where, "Eagle Mail")
        // Bumped on every call, including a deepening, so the section also redraws to show added
        // hits.
        casesVersion.value++
        if (this.cases.open().size > before) {
            // A red alert only for a new case, so redelivery never pages twice.
            Alerts.red(
                "Sanctions match: ${c.party.ifBlank { c.found }}",
                "${c.listedName} (${c.source}). Case ${c.id} opened.",
                Alerts.Go(Section.SANCTIONS),
            )
        }
    }

    /** Screen newly-synced mail by sender and subject, without the body. Marks each message
     *  screened so opening it later is free. */
    fun screenAtSync(fresh: List<MessageSummary>) {
        val p = prefs
        if (!p.enabled || !p.screenMail || store.isEmpty()) return
        for (m in fresh) {
            val key = "sync:${m.accountId}|${m.folder}|${m.uid}"
            if (screened.containsKey(key)) continue
            // A failed screen is stored as no hits, so the message is not retried during this run.
            screened[key] = runCatching { screenMail(m.from, m.subject, "", "Eagle Mail (sync)", "Sync") }.getOrDefault(emptyList())
        }
    }

    /** How deep screening runs on arrival, decided by plan, settings and device. */
    fun arrivalDepth(network: Boolean = false): ArrivalScreening.Depth {
        val p = prefs
        return ArrivalScreening.depth(
            screeningOn = p.enabled && p.screenMail && planAllows(Feature.SANCTIONS),
            listsHeld = !store.isEmpty(),
            wholeMail = p.wholeOnArrival,
            vesselProfile = AppData.profile == Profile.VESSEL,
            lowData = LowDataDesk.active(),
            network = network,
        )
    }

    /** The installed-list version at this instant, or empty when it cannot be read. */
    fun listVersion(): String = runCatching { store.version() }.getOrDefault("")

    fun arrivalNeeds(key: String, version: String, depth: ArrivalScreening.Depth): Boolean =
        arrival.needs(key, version, depth)

    /** Screen one message on arrival at the given depth, mark it checked for this list version,
     *  and on a match write a record entry and add explained lines to [alerts]. */
    fun screenOnArrival(m: MessageSummary, key: String, version: String, body: String, depth: ArrivalScreening.Depth, network: Boolean = false) {
        // Returns without marking the message checked.
        if (depth == ArrivalScreening.Depth.NONE) return
        // from+subject always; the body only at full depth.
        val text = if (depth == ArrivalScreening.Depth.FULL) body else ""
        val hits = runCatching {
            screenMail(m.from, m.subject, text, "Eagle Mail (on arrival)",
                if (network) "Network message on arrival" else "On arrival")
        }.getOrDefault(emptyList())
        // Uses the same key format as screenAtSync, so a message screened on arrival is skipped
        // when the sync pass reaches it and is served from the cache when opened.
        screened["sync:${m.accountId}|${m.folder}|${m.uid}"] = hits
        // Marked as checked even when nothing matched, so re-fetching the message does not screen
        // it again against the same list version.
        arrival.done(key, version, depth)
        if (hits.isNotEmpty()) {
            // Explained against the same text that was screened.
            val reasons = hits.map { ArrivalScreening.explain(it, m.subject + "\n" + text) }
            runCatching { AppData.records.append("SC", "Eagle Mail (on arrival)", mapOf("event" to "Sanctions match on arrival", "from" to m.from, "subject" to m.subject, "why" to reasons.joinToString(" "))) }
            addAlerts(reasons.map { "${m.subject.take(60)}: $it" })
        }
    }

    /** The daily own-ship pass: the own parties screened as one, with the time remembered so
     *  the tick knows when to run it next. */
    fun ownCheck(by: String = "Eagle Mail (daily check)"): List<Hit> {
        if (store.isEmpty()) return emptyList()
        val parties = runCatching { OwnParties.of(
            AppData.setup.current(), ProfileDesk.extras.all()) }.getOrDefault(emptyList())
        // Stamped before screening and even when no own parties are set up, so the hourly tick
        // waits a full day before trying again.
        prefs = prefs.copy(lastOwnCheck = System.currentTimeMillis())
        if (parties.isEmpty()) return emptyList()
        val (entry, hits) = record.screen(parties, "Daily check: own vessel, company and ${parties.size - 1} parties", "Daily own-ship check", by)
        // Only firm matches open cases.
        val definite = hits.filter { it.strength != Strength.POSSIBLE }
        // The case names the own party that matched, not a mail.
        definite.forEach { openCase(entry.id, it, "Daily own-ship check: ${it.party.found}") }
        // Possible matches are recorded in the entry but not returned.
        return definite
    }

    /** The own-party role of a sender address, or null when it is not one of ours. */
    fun roleOf(fromAddress: String): String? =
        if (fromAddress.isBlank() || !AppData.isSetUp()) null
        else runCatching { OwnParties.roleOf(fromAddress,
            ProfileDesk.extras.all()) }.getOrDefault(null)
}
