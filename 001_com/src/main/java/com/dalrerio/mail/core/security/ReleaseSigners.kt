package com.dalrerio.mail.core.security

import com.dalrerio.mail.core.time.Clock
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Who on this device may confirm payments.
 *
 * A person's entry is their own TOTP seed plus a drifting offset, so codes
 * from their phone validate locally; approvals are ticked off a monotonic
 * step counter, so one code can clear one payment and never a second (replay).
 * Five wrong codes in a row put that person on a 60-second cooldown.
 */
class ReleaseSigners(
    private val load: () -> ByteArray? = { null },
    private val save: (ByteArray) -> Unit = {},
    private val clock: Clock = Clock.SYSTEM,
) {
    /** One confirm person, with everything needed to validate and replay-block. */
    @Serializable
    data class Signer(
        val name: String,
        val secret: String,
        val clockOffsetMs: Long = 0L,
        val lastStep: Long = Long.MIN_VALUE,
        val addedBy: String = "",
        val addedAt: Long = 0L,
        val failures: Int = 0,
        val waitUntil: Long = 0L,
    )

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
    // Missing or undecodable stored data gives an empty list rather than failing construction.
    private val list: MutableList<Signer> =
        runCatching {
            load()?.let { json.decodeFromString<Snapshot>(it.decodeToString()).signers }
        }.getOrNull()?.toMutableList() ?: mutableListOf()

    @Synchronized
    fun names(): List<String> = list.map { it.name }

    @Synchronized
    fun has(name: String): Boolean = list.any { it.name.equals(name.trim(), true) }

    /**
     * Enrol a person by a code from their own authenticator, which also
     * measures their phone's clock offset. Names must be unique across signers
     * and [taken] alike; false = the code did not match.
     */
    @Synchronized
    fun add(name: String, secret: String, code: String, by: String,
            taken: Set<String> = emptySet()): Boolean {
        val n = name.trim()
        require(n.length >= 2) { "Type the person's name" }
        require(!has(n) && taken.none { it.equals(n, true) }) { "$n already confirms payments on this device" }
        // Non-digits are dropped, so "123 456" is read as 123456.
        val offset = Totp.offset(secret, code.filter { it.isDigit() }, clock.now()) ?: return false
        val serverNow = clock.now() + offset
        // lastStep starts at the current step, so check accepts only codes from later steps.
        list += Signer(n, secret, offset, Totp.step(serverNow), by, clock.now())
        flush()
        return true
    }

    @Synchronized
    fun remove(name: String) {
        list.removeAll { it.name.equals(name.trim(), true) }
        flush()
    }

    /** Validate [code] from [name]'s own authenticator; consumes the step +
     *  applies drift + handles the wrong-code cooldown. Returns pass/fail. */
    @Synchronized
    fun check(name: String, code: String): Boolean {
        val i = list.indexOfFirst { it.name.equals(name.trim(), true) }
        if (i < 0) return false
        val s = list[i]
        // While cooling down nothing is counted or saved, so retries do not extend the wait.
        if (s.waitUntil > clock.now()) return false // cooling down; do not even read
        val serverNow = clock.now() + s.clockOffsetMs
        val step = Totp.match(s.secret, code.filter { it.isDigit() }, serverNow)
        // Only steps later than lastStep pass, so a reused or older code fails and counts as a
        // failure.
        if (step != null && step > s.lastStep) {
            // Drift follows the matched step: a code one 30-second step ahead of the expected one
            // adds 30000 ms to the stored offset.
            list[i] = s.copy(
                clockOffsetMs = s.clockOffsetMs + (step - Totp.step(serverNow)) * 30_000L,
                lastStep = step, failures = 0, waitUntil = 0L,
            )
            flush()
            return true
        }
        val f = s.failures + 1
        // Failures reset only on success, so after a cooldown ends one more wrong code (count six
        // or more) starts another 60 seconds.
        list[i] = s.copy(failures = f, waitUntil = if (f >= 5) clock.now() + 60_000 else 0)
        flush()
        return false
    }

    @Synchronized
    private fun flush() = save(json.encodeToString(Snapshot(list.toList())).encodeToByteArray())

    @Serializable
    private data class Snapshot(val signers: List<Signer> = emptyList())
}
