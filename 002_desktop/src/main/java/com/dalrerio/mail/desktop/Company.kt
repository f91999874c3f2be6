package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.net.DirectorLink
import com.dalrerio.mail.core.net.FleetBoard
import com.dalrerio.mail.core.plan.Profile
import com.dalrerio.mail.core.templates.Template

import java.io.File
import java.security.MessageDigest

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** The Company layer: the payloads this machine shares through the HUB, and the ones it receives.
 *
 *  - TEMPLATES: the company templates from the gallery;
 *  - DETAILS:   what the ship shares so its Director can be reached;
 *  - BLOCKLIST: the blocklist entries;
 *  - FLEET:     the fleet roll-up rows, sent only when there are any;
 *  - DIRECTOR:  the Director link statuses, sent only when there are any.
 *
 * Every payload travels with a hash of its plaintext. Received payloads are stored through
 * [AppData]'s cipher, one file per kind, with the version on the first line. */
object Company {
    /**
     * Each kind also names its stored file, so TEMPLATES is kept in "company-templates.json".
     */
    const val TEMPLATES = "templates"
    const val DETAILS = "details"
    const val BLOCKLIST = "blocklist"

    // Unknown keys are ignored, so a field added by another build does not fail decoding.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true // a value at its default is still written out
    }

    // Ticks once per local change and once per newly received payload.
    val version = MutableStateFlow(0)

    // One file per kind.
    private fun file(kind: String): File = File(AppData.dir, "company-$kind.json")

    /** SHA-256 of the UTF-8 bytes, hex, first sixteen characters. */
    private fun digest(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(16)

    /** Every payload this ship shares, keyed by kind, each as (hash, plaintext). */
    fun payloads(): Map<String, Pair<String, String>> = listOf(
        TEMPLATES to json.encodeToString(ListSerializer(Template.serializer()), Templates.gallery.state.company),
        DETAILS to json.encodeToString(MapSerializer(String.serializer(), String.serializer()), AppData.setup.current()),
        BLOCKLIST to json.encodeToString(ListSerializer(Blocklist.Entry.serializer()), Blocklist.entries()),
        // Fleet and director go along only when there is something to send; a failure reads as empty.
        *listOfNotNull(
            runCatching { Fleet.rows() }.getOrElse { emptyList() }
                .takeIf { it.isNotEmpty() }?.let { FleetBoard.encode(it) }?.let { "fleet" to it },
            runCatching { Director.state.statuses.values }.getOrElse { emptyList() }
                .takeIf { it.isNotEmpty() }?.let { DirectorLink.boardJson(it) }?.let { "director" to it }
        ).toTypedArray(),
    ).associate { (kind, data) -> kind to (digest(data) to data) }

    /** This ship's fleet roll-up, read back from its stored file; empty when there is none. */
    fun fleetRows(): List<FleetBoard.Row> =
        AppData.cipher.readText(file("fleet"))?.substringAfter('\n')?.let(FleetBoard::decode)
            ?: emptyList()

    /** Bumps [version] and pushes to the hub; on a ship-management desktop that is not quiet,
     *  also pushes [kind] to the ships on a background thread. */
    fun changed(kind: String = BLOCKLIST) {
        // Bumped first, so observers see the change even when there is no hub or a push fails.
        version.value = version.value + 1
        // Without a hub connection nothing is pushed, but the change is still counted.
        Net.hub?.pushCompany()
        // Runs on a daemon thread, so a slow push does not hold the process open, and a push
        // failure is swallowed.
        if (AppData.profile == Profile.SHIP_MANAGEMENT && !Robot.quiet) Thread({ runCatching { Fleet.pushToShips(kind) } }, "northwind-fleet-push").apply { isDaemon = true }.start()
    }

    /** Stores a received payload unless its version is already stored, then applies templates or
     *  blocklist. A payload that fails to decode stays stored. */
    fun received(kind: String, version: String, data: String) {
        // The stored file's first line is its version. A matching version returns before writing,
        // applying or ticking. A missing file reads as null and never matches.
        if (AppData.cipher.readText(file(kind))?.substringBefore('\n') == version) return
        // Written before decoding, so a payload that fails to apply is still recorded and the same
        // version is skipped later.
        file(kind).let { AppData.cipher.writeText(it, "$version\n$data") }
        // Decode and apply failures are dropped here. Details, fleet and director payloads are
        // only stored.
        runCatching {
            when (kind) {
                TEMPLATES -> Templates.gallery.replaceCompany(json.decodeFromString(ListSerializer(Template.serializer()), data))
                BLOCKLIST -> Blocklist.applyFromHub(json.decodeFromString(ListSerializer(Blocklist.Entry.serializer()), data))
            }
        }
        // Ticks even when applying failed, because the stored file did change.
        Company.version.value = Company.version.value + 1
    }

    /** What this ship shares so its Director can be reached; null when missing or unreadable. */
    fun details(): Map<String, String>? =
        AppData.cipher.readText(file(DETAILS))?.substringAfter('\n')?.let {
            // Everything after the version line is the map. Malformed JSON yields null instead of
            // throwing.
            runCatching { json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), it) }.getOrNull()
        }
}
