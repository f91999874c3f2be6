package com.dalrerio.mail.core.security

import com.dalrerio.mail.core.mail.MessageSummary
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Payment mails held until a person has checked them by phone, and the
 * call-backs recorded against them.
 */
class HoldStore(
    /** Persistence supplied by the host; the defaults keep nothing. */
    private val load: () -> ByteArray? = { null },
    private val save: (ByteArray) -> Unit = {},
) {
    enum class State { HELD, RELEASED, REJECTED }

    /** What the person found out on the call. */
    enum class Outcome { CONFIRMED, FRAUD }

    @Serializable
    data class CallBack(
        /** Who made the call. */
        val by: String,
        /** The number that was dialled. Must not be the one in the mail. */
        val number: String,
        val at: Long,
        /** Whoever at the company answered. */
        val spokeTo: String,
        val outcome: Outcome,
        val note: String = "",
    )

    @Serializable
    data class Held(
        val key: String,
        val accountId: String,
        val messageId: String,
        val from: String,
        val fromAddress: String,
        val subject: String,
        val heldAt: Long,
        /** Why the mail was held, one line per reason. */
        val reasons: List<String>,
        val found: List<BankDetails.Found> = emptyList(),
        val calls: List<CallBack> = emptyList(),
        val state: State = State.HELD,
        val closedAt: Long = 0L,
    )

    sealed class Result {
        data class Released(val held: Held) : Result()
        data class Rejected(val held: Held) : Result()
        /** The call is recorded, but policy wants a second person. */
        data class NeedsSecond(val held: Held) : Result()
        data class Refused(val why: String) : Result()
    }

    @Serializable
    private data class Snapshot(val held: List<Held> = emptyList())

    private val json = Json {
        ignoreUnknownKeys = true
        /**
         * Fields left at their defaults are not written; unknown keys in a snapshot are skipped
         * rather than failing the load.
         */
        encodeDefaults = false
    }

    private val byKey = LinkedHashMap<String, Held>()

    init {
        // A failing load or an unreadable snapshot is ignored, and the store starts empty.
        runCatching {
            load()?.let { json.decodeFromString(Snapshot.serializer(), it.decodeToString()) }
        }.getOrNull()?.held?.forEach { byKey[it.key] = it }
    }

    companion object {
        /** The Message-ID when there is one, else account/folder/uid. */
        fun keyOf(m: MessageSummary): String =
            m.messageId.ifBlank { "${m.accountId}/${m.folder}/${m.uid}" }
    }

    /** Mail still held, newest first. */
    @Synchronized
    fun open(): List<Held> = byKey.values.filter { it.state == State.HELD }.sortedByDescending { it.heldAt }

    @Synchronized
    fun all(): List<Held> = byKey.values.sortedByDescending { it.heldAt }

    @Synchronized
    operator fun get(key: String): Held? = byKey[key]

    @Synchronized
    fun isHeld(m: MessageSummary): Boolean = byKey[keyOf(m)]?.state == State.HELD

    /** Takes over a hold or fraud verdict flagged by another device on the
     *  mailbox. Null when the mail is already known here. */
    @Synchronized
    fun adopt(m: MessageSummary, flag: String, at: Long): Held? {
        // Any existing entry wins, including a released or rejected one, so a flag from another
        // device never reopens a closed mail.
        if (byKey.containsKey(keyOf(m))) return null
        // Any other flag value is taken as a plain hold.
        val fraud = flag == "Eagle_FRAUD"
        val h = Held(
            key = keyOf(m),
            accountId = m.accountId,
            messageId = m.messageId,
            from = m.from,
            fromAddress = m.fromAddress,
            subject = m.subject,
            heldAt = at,
            reasons = listOf(
                if (fraud) "Rejected as fraud on another device: another device on " +
                    "this mailbox checked it by phone and found it false"
                else "Held on another device: another device on this mailbox held this " +
                    "payment mail. Check it by phone here too before anything is paid",
            ),
            state = if (fraud) State.REJECTED else State.HELD,
            closedAt = if (fraud) at else 0L,
        )
        byKey[h.key] = h
        flush()
        return h
    }

    /** A payment mail flagged by the shield is held until a person decides
     *  on the phone. */
    @Synchronized
    fun hold(m: MessageSummary, v: PaymentShield.Verdict, at: Long): Held {
        // Once only: a mail seen again keeps its existing hold.
        byKey[keyOf(m)]?.let { return it }
        val h = Held(
            key = keyOf(m),
            accountId = m.accountId,
            messageId = m.messageId,
            from = m.from,
            fromAddress = m.fromAddress,
            subject = m.subject,
            heldAt = at,
            reasons = v.reasons.map { "${it.reason.title}: ${it.detail}" },
            found = v.found,
        )
        byKey[h.key] = h
        flush()
        return h
    }

    /**
     * Record one call-back. A FRAUD verdict closes the mail on the spot; a
     * confirmation releases it only once policy is satisfied. A confirmation
     * from someone who has ALREADY confirmed does not count - two ticks from
     * one person is one person.
     *
     * [suspectText] is the held mail's text; the called number must not
     * appear in it.
     */
    @Synchronized
    fun record(
        key: String,
        call: CallBack,
        suspectText: String,
        twoPerson: Boolean,
        book: PayeeBook,
    ): Result {
        val h = byKey[key] ?: return Result.Refused("This mail is not held.")
        // Closed mails accept no further calls.
        if (h.state != State.HELD) {
            return Result.Refused("This mail was already ${h.state.name.lowercase()}.")
        }
        if (call.by.isBlank()) return Result.Refused("Say who made the call.")
        if (call.spokeTo.isBlank()) return Result.Refused("Say who you spoke to at the company.")
        val digits = call.number.filter { c -> c.isDigit() }
        if (digits.length < 6) return Result.Refused("Enter the full phone number you called.")
        // Only the last 8 digits are compared, so country codes and spacing don't matter: dialling
        // "+44 20 7946 0000" gives "79460000", which is found in a mail showing "020 7946 0000".
        // Numbers of 6 or 7 digits are compared whole.
        if (suspectText.filter { it.isDigit() }.contains(digits.takeLast(8))) {
            return Result.Refused("That number is in the held mail itself. " +
                "Call a number from People or an earlier mail.")
        }

        val next = h.copy(calls = h.calls + call)
        // A FRAUD call closes the mail even when policy asks for two people.
        if (call.outcome == Outcome.FRAUD) {
            val r = next.copy(state = State.REJECTED, closedAt = call.at)
            byKey[key] = r
            flush()
            return Result.Rejected(r)
        }
        // Names are trimmed and lowercased, so "Ann " and "ann" count as one confirmer. This call
        // is already included.
        val confirmerSet = next.calls
            .filter { it.outcome == Outcome.CONFIRMED }
            .map { it.by.trim().lowercase() }
            .distinct()
        if (twoPerson && confirmerSet.size < 2) {
            // Looks only at calls made before this one. A refusal here leaves the call unrecorded,
            // so the hold is unchanged.
            val repeat = h.calls.any {
                it.by.trim().equals(call.by.trim(), ignoreCase = true) &&
                    it.outcome == Outcome.CONFIRMED
            }
            if (repeat) {
                return Result.Refused("${call.by} has already confirmed. A second " +
                    "person must check and release it.")
            }
            byKey[key] = next
            flush()
            return Result.NeedsSecond(next)
        }
        // Reached with one confirmation when twoPerson is false, or with at least two distinct
        // confirmers when it is true.
        val r = next.copy(state = State.RELEASED, closedAt = call.at)
        byKey[key] = r
        flush()

        // Record the checked payee details with who confirmed them.
        book.accept(
            h.fromAddress,
            h.found,
            call.at,
            confirmerSet.joinToString(" and "),
        )
        return Result.Released(r)
    }

    @Synchronized
    fun flush() {
        // Every change rewrites the whole store.
        save(json.encodeToString(Snapshot.serializer(), Snapshot(byKey.values.toList())).encodeToByteArray())
    }
}
