package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalrerio.mail.core.records.ChainCheck
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File
import java.util.UUID

/**
 * Guards which profile folder Eagle Mail runs in. A sealed ledger beside the
 * profiles remembers the profile that was open last, the one expected to open
 * next, and every known profile with its name and record head. Each profile
 * folder carries an identity file, which tells one profile from another and
 * survives a rename.
 */
object ProfileSeal {

    /**
     * What a profile identity last looked like: its name, the head of its
     * record chain and when Eagle Mail last recorded it.
     */
    @Serializable data class Known(val id: String, val name: String, val head: String, val at: Long)
    @Serializable data class Ledger(
        val live: String? = null,
        val expectOpen: String? = null,
        val known: List<Known> = emptyList(),
    )

    /**
     * Unknown keys are ignored so that an extra field does not reset the ledger to empty.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val ID_FILE = "profile.id"

    var alert: String? by mutableStateOf(null)
        private set

    /** Set once a switch is noted, so the record at exit doesn't mark this profile live again. */
    private var switching = false

    private val root get() = Profiles.root
    private fun file() = File(root, "eaglemail-profiles.seal")

    /**
     * Any failure to read, open or decode the sealed file yields an empty ledger, so check finds
     * no expected profile and raises no alert.
     */
    private fun ledger(): Ledger = runCatching {
        json.decodeFromString(
            Ledger.serializer(),
            AppData.sealer.open(file().readBytes()).toString(Charsets.UTF_8),
        )
    }.getOrDefault(Ledger())

    private fun save(l: Ledger) {
        // Write failures are ignored, leaving the previous ledger on disk.
        runCatching { file().writeBytes(AppData.sealer.seal(json.encodeToString(Ledger.serializer(), l).toByteArray(Charsets.UTF_8))) }
    }

    /** The identity living in a profile folder, if present. */
    fun idOf(dir: File): String? =
        File(dir, ID_FILE).takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() }

    /** This profile's identity, created and written on first use. */
    fun id(): String =
        idOf(AppData.dir) ?: UUID.randomUUID().toString().also {
            File(AppData.dir, ID_FILE).writeText(it)
        }

    private fun nameOf(l: Ledger, id: String) =
        l.known.firstOrNull { it.id == id }?.name ?: "the previous profile"

    /**
     * Startup check: was the profile folder removed or replaced outside Eagle
     * Mail, and, unless the profile was restored, were its records changed
     * since the head last recorded for it? Sets [alert] when so, otherwise
     * records the open profile.
     */
    fun check(restored: Boolean) {
        val l = ledger()
        // A pending switch outranks the last live profile. After noteSwitch, live is null and
        // expectOpen names the next profile; after record, expectOpen is null.
        val expected = l.expectOpen ?: l.live
        val here = idOf(AppData.dir)
        val setUp = runCatching { AppData.isSetUp() }.getOrDefault(false)
        alert = when {
            expected == null -> null
            // With no identity file but a set-up profile, this branch is skipped and the mismatch
            // below reports a replaced folder instead.
            here == null && !setUp ->
                "The profile Eagle Mail closed with last time (${nameOf(l, expected)}) " +
                "is not on this PC any more. Its folder was removed or renamed outside " +
                "Eagle Mail, so Eagle Mail starts with the setup wizard."
            here != expected ->
                "This is not the profile Eagle Mail closed with last time " +
                "(${nameOf(l, expected)}). The profile folder was replaced outside Eagle Mail."
            // A restored profile is not checked against its recorded head.
            restored -> null
            else -> runCatching {
                val own = l.known.firstOrNull { it.id == here }
                AppData.records.verify(own?.head)
            }.getOrNull()?.let {
                if (it is ChainCheck.BrokenAt) {
                    "The records of this profile were changed outside Eagle Mail: " +
                        "${it.reason} (entry ${it.seq})."
                } else null
            }
        }
        alert?.let { AppLog.add("Profile check: $it") }
        // The ledger is only updated when there is no alert, so it keeps the expected profile
        // until accept clears the alert.
        if (alert == null) record()
    }

    /**
     * Accepts the current alert: when the profile is set up, the outside change
     * is appended to its records; then the alert is cleared and the open
     * profile is recorded.
     */
    fun accept() {
        val what = alert ?: return
        if (runCatching { AppData.isSetUp() }.getOrDefault(false)) {
            runCatching {
                AppData.records.append("SEC", AppData.user, mapOf(
                    "event" to "Profile changed outside Eagle Mail",
                    "what" to what,
                ))
            }
        }
        alert = null
        record()
    }

    /**
     * Points the ledger at the open profile and stores its name and record
     * head. Does nothing while the robot is quiet.
     */
    fun record() {
        if (Robot.quiet || switching) return
        runCatching {
            val l = ledger()
            val id = id()
            // When the records cannot be read, an empty head is stored.
            val head = runCatching { AppData.records.head }.getOrDefault("")
            val name = Profiles.currentName()
            // Filtering by id before appending keeps one entry per identity, with the newest last.
            save(l.copy(live = id, expectOpen = null, known = (l.known.filter { it.id != id } + Known(id, name, head, System.currentTimeMillis()))))
        }
    }

    /**
     * Notes a switch out of the open profile, parked under [parkAs]. The
     * profile expected to open next is read from the identity file in
     * [openDir]; a null folder records no expectation.
     */
    fun noteSwitch(parkAs: String, openDir: File?) {
        switching = true
        runCatching {
            val l = ledger()
            val id = id()
            val head = runCatching { AppData.records.head }.getOrDefault("")
            // A folder without an identity file leaves expectOpen null and live null, so the next
            // check has nothing to compare and raises no alert.
            val opening = openDir?.let { idOf(it) }
            save(l.copy(live = null, expectOpen = opening, known = (l.known.filter { it.id != id } + Known(id, parkAs, head, System.currentTimeMillis()))))
        }
    }

    /**
     * Seals a switch request with the app's sealer; [openRequest] returns null
     * for anything it cannot open.
     */
    fun sealRequest(text: String): ByteArray = AppData.sealer.seal(text.toByteArray(Charsets.UTF_8))
    fun openRequest(bytes: ByteArray): String? =
        // Opened before the folders move, so by a sealer of its own: [AppData.sealer] is left to
        // read the key of the folder that is opened.
        runCatching { AppData.sealerIn(AppData.dir).open(bytes).toString(Charsets.UTF_8) }.getOrNull()
}
