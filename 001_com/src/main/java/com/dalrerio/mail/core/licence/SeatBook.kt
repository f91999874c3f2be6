package com.dalrerio.mail.core.licence

import com.dalrerio.mail.core.time.Clock
import java.io.File
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Seats, kept by the Master in [file]. Per-device name and user, first seen, last seen, the
 * lease date, and a history of the last [MAX_EVENTS] events.
 *
 * Seats are GIVEN, not counted down. A seat is held while it is in use. A seat unseen for
 * [RECLAIM_DAYS] is freed by the Master when the next person asks. Giving a seat back by hand is
 * done with a reason, and the history records that too.
 */
class SeatBook(
    private val file: File,
    private val clock: Clock = Clock.SYSTEM,
) {
    /**
     * Unknown keys are skipped on read, and default values are always written out.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; prettyPrint = false }

    /** A seat held by a device running its own mail on the network. */
    @Serializable
    data class Seat(
        val device: String,
        val name: String,
        val user: String = "",
        val firstSeen: Long,
        val lastSeen: Long,
        val leaseUntil: Long,
        /** Given over the paid seat count, against the allowance the Master allows. */
        val over: Boolean = false,
        /** Set, with a reason, once the seat is given back or freed. */
        val released: Long = 0,
        val reason: String = "",
    ) {
        /**
         * Released seats stay in the list, so a device can have several old entries but only one
         * active one.
         */
        val active get() = released == 0L
    }

    @Serializable
    data class Event(val at: Long, val what: String, val device: String = "", val by: String = "")

    @Serializable
    data class State(
        /** The id of THIS Master, once one is made. */
        val master: String = "",
        val licence: String = "",
        val seq: Int = 0,
        val seats: List<Seat> = emptyList(),
        val events: List<Event> = emptyList(),
    )

    @Synchronized
    fun state(): State = try {
        /**
         * A missing file or unreadable JSON reads as an empty State, with no master id, licence or
         * seats.
         */
        json.decodeFromString<State>(file.readText())
    } catch (_: Throwable) {
        State()
    }

    @Synchronized
    private fun save(s: State) {
        file.parentFile?.mkdirs()
        // Writing to a side file first keeps the old file whole if the write fails partway.
        val tmp = java.io.File(file.parentFile, file.name + ".tmp")
        // Keep only the last MAX_EVENTS events.
        tmp.writeText(json.encodeToString(s.copy(events = s.events.takeLast(MAX_EVENTS))))
        // Replace the old file; if the rename fails, delete the old file and try again.
        if (!tmp.renameTo(file)) {
            // Between this delete and the rename only the .tmp file holds the state.
            file.delete()
            tmp.renameTo(file)
        }
    }

    /** The id of this Master, made the first time it is asked for. */
    @Synchronized
    fun masterId(): String {
        val s = state()
        if (s.master.isNotEmpty()) return s.master
        val id = "M-" + UUID.randomUUID().toString().replace("-", "").take(12).uppercase()
        save(s.copy(master = id, events = s.events + Event(clock.now(), "This PC became the Master for licence seats")))
        return id
    }

    /** Called when a licence is loaded, so the book knows which company it is for. */
    @Synchronized
    fun licenceLoaded(b: CompanyLicence.Body) {
        // This may save a new master id, so the state is read after it.
        masterId()
        val s = state()
        val now = clock.now()
        // Held seats are kept only while the licence stays the same.
        val keptSeats = if (s.licence == b.licence) s.seats else emptyList()
        val events = mutableListOf<Event>()
        if (s.licence.isNotEmpty() && s.licence != b.licence) {
            events += Event(now, "Licence changed from ${s.licence} to ${b.licence}")
        }
        events += Event(now, "Licence ${b.licence} file ${b.seq} loaded: ${b.seats} seats")
        save(s.copy(licence = b.licence, seq = b.seq, seats = keptSeats, events = s.events + events))
    }

    /** How many devices may hold a seat beside the Master: the ones paid for, less named installs. */
    fun pool(b: CompanyLicence.Body): Int = (b.seats - 1 - b.named.size).coerceAtLeast(0)

    /**
     * Up to 10% more may be given over the paid count, rounded up, and never fewer than two. More
     * than that must wait for more paid seats, or for one to be released.
     */
    fun allowance(b: CompanyLicence.Body): Int = maxOf(2, (b.seats + 9) / 10)

    companion object {
        // Seats idle for this long are freed by the Master when the next person asks for one.
        const val RECLAIM_DAYS = 60
        // The largest history kept; beyond it the oldest go.
        private const val MAX_EVENTS = 2_000
    }

    fun inUse(): List<Seat> = state().seats.filter { it.active }

    sealed class Answer {
        data class Granted(val seat: Seat) : Answer()
        data class Refused(val reason: String) : Answer()
    }

    /**
     * A device on the network has asked for a seat, and it is given at once if one is free, or
     * over the paid count if the allowance is not used up. A device that asks again keeps its
     * seat, with its lease renewed.
     *
     * A perpetual licence has no grace end, so only the lease days limit a seat's term.
     */
    @Synchronized
    fun ask(b: CompanyLicence.Body, device: String, name: String, user: String = ""): Answer {
        // Idle seats are freed first and the state is read again after, so a freed seat counts as
        // free in this request.
        reclaim(b)
        val now = clock.now()
        val s = state()
        // A perpetual licence uses Long.MAX_VALUE, so minOf always picks the lease days.
        val leaseUntil = minOf(
            now + b.leaseDays * 86_400_000L,
            if (b.perpetual) Long.MAX_VALUE else b.graceEnd,
        )
        val mine = s.seats.firstOrNull { it.device == device && it.active }
        if (mine != null) {
            val kept = mine.copy(
                name = name.ifBlank { mine.name },
                user = user.ifBlank { mine.user },
                lastSeen = now,
                leaseUntil = leaseUntil,
            )
            // Identity, not equality, picks the one seat to replace even if another entry has
            // equal fields.
            save(s.copy(seats = s.seats.map { if (it === mine) kept else it }))
            return Answer.Granted(kept)
        }
        val network = s.seats.count { it.active }
        val pool = pool(b)
        // The Master's own seat is not in the book. With 25 seats and 2 named installs, pool is 22
        // and allowance is 3, so the 26th device is refused once 25 seats are active.
        if (network >= pool + allowance(b)) {
            note("No seat left for $name", device)
            return Answer.Refused(
                "All ${b.seats} seats are in use. Ask for more seats, or release a seat on the Master.",
            )
        }
        // Any seat given once the pool is full is marked as over the paid count, even if earlier
        // seats are released later.
        val fresh = Seat(device, name, user, now, now, leaseUntil, over = network >= pool)
        save(
            s.copy(
                seats = s.seats.filterNot { it.device == device && it.active } + fresh,
                events = s.events + Event(
                    now,
                    if (network >= pool) "Seat given over the paid count to $name" else "Seat given to $name",
                    device,
                ),
            ),
        )
        return Answer.Granted(fresh)
    }

    /**
     * Give a held seat back, with a reason and who gave it back. Returns true once a year's worth
     * of releases has passed the paid count, so the caller can say so.
     */
    @Synchronized
    fun release(b: CompanyLicence.Body, device: String, reason: String, by: String): Boolean {
        val now = clock.now()
        val s = state()
        val seat = s.seats.firstOrNull { it.device == device && it.active } ?: return false
        val kept = s.seats.map {
            if (it === seat) it.copy(released = now, reason = reason) else it
        }
        save(
            s.copy(
                seats = kept,
                events = s.events + Event(now, "Seat released from ${seat.name}: $reason", device, by),
            ),
        )
        // A year here is a fixed 365 days.
        val year = now - 365L * 86_400_000L
        // Reads the history back after the save, so this release is counted. Only events still
        // within the last MAX_EVENTS are seen, so older releases drop out of the count.
        val releases = state().events.count { it.at > year && it.what.startsWith("Seat released") }
        return releases > b.seats
    }

    /**
     * Free the seats that have not been seen for [RECLAIM_DAYS]. The seat and who held it are kept
     * in the history; the first person to ask after that gets the seat.
     */
    @Synchronized
    fun reclaim(b: CompanyLicence.Body) {
        val now = clock.now()
        val s = state()
        val idle = s.seats.filter {
            // The comparison is strict, so a seat last seen exactly 60 days ago is still held. 60
            // days is 5,184,000,000 ms, which needs Long.
            it.active && now - it.lastSeen > RECLAIM_DAYS * 86_400_000L
        }
        if (idle.isEmpty()) return
        val kept = s.seats.map {
            if (it in idle) it.copy(released = now, reason = "Not seen for $RECLAIM_DAYS days") else it
        }
        val events = idle.map {
            Event(now, "Seat freed from ${it.name}: not seen for $RECLAIM_DAYS days", it.device)
        }
        save(s.copy(seats = kept, events = s.events + events))
    }

    /** Note something that should not be lost: a second Master, a clock put back. */
    @Synchronized
    fun note(what: String, device: String = "", by: String = "") {
        val s = state()
        save(s.copy(events = s.events + Event(clock.now(), what, device, by)))
    }

    /** The Master's own seat use over the last year, as a plain summary. */
    fun usage(b: CompanyLicence.Body, now: Long = clock.now()): String {
        val s = state()
        val year = now - 365L * 86_400_000L
        val yearEvents = s.events.filter { it.at > year }
        return buildString {
            appendLine("Eagle Mail seat use for licence ${b.licence} (file ${b.seq})")
            appendLine("Master: ${s.master}")
            appendLine("Seats paid: ${b.seats} (Master 1, named devices ${b.named.size}, network ${pool(b)})")
            appendLine("Network seats in use now: ${s.seats.count { it.active }}")
            // These counts match event text by prefix, so the wording of the events written in
            // ask, release and reclaim, and of notes, must keep these openings.
            appendLine("Seats given over the paid count this year: ${yearEvents.count { it.what.startsWith("Seat given over") }}")
            appendLine("Seats released this year: ${yearEvents.count { it.what.startsWith("Seat released") }}")
            appendLine("Seats freed after $RECLAIM_DAYS days unseen: ${yearEvents.count { it.what.startsWith("Seat freed") }}")
            appendLine("Devices refused a seat: ${yearEvents.count { it.what.startsWith("No seat left") }}")
            appendLine("Second Master seen: ${yearEvents.count { it.what.startsWith("Second Master") }}")
            appendLine("Clock set back: ${yearEvents.count { it.what.startsWith("Clock set back") }}")
        }
    }
}
