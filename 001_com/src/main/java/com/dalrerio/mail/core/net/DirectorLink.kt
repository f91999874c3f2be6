package com.dalrerio.mail.core.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The conversation between an office and its Director's Eagle Mail over
 * ordinary email. The messages travel like every other email.
 *
 * Two kinds of message cross this line:
 *
 * THE OFFICE'S STATUS comes to the Director inside an email whose
 * subject is [STATUS_SUBJECT]. The subject only says what is in the
 * message; the report itself travels inside one signed envelope in the
 * body, and the signer's fingerprint is handed back with it.
 *
 * THE DIRECTOR'S REQUEST travels the other way in an email whose
 * subject is [REQUEST_SUBJECT]. The office's Eagle Mail reads it,
 * applies it, and answers with a [Result] under [RESULT_SUBJECT].
 *
 * Only the most recent status of each office is kept on the board.
 * Unknown JSON keys are ignored.
 */
object DirectorLink {

    /**
     * Each kind of message is marked by its own subject. The subject says
     * what is in the message and nothing else; the signature on the body
     * is what makes a forged request worthless.
     */
    const val STATUS_SUBJECT = "Eagle Mail office status"
    const val REQUEST_SUBJECT = "Eagle Mail director request"

    /** The office's answer to a request. */
    const val RESULT_SUBJECT = "Eagle Mail director result"

    /** Everything that marks a message as this conversation's. */
    val SUBJECTS = setOf(STATUS_SUBJECT, REQUEST_SUBJECT, RESULT_SUBJECT)

    /** A status more than 26 hours old is shown as late. */
    const val LATE_MS = 26L * 60 * 60 * 1000

    /** A request is valid for a week, beyond which it is refused. */
    const val REQUEST_VALID_MS = 7L * 24 * 60 * 60 * 1000

    /** How often an office sends its status: every 20 hours. */
    const val STATUS_EVERY_MS = 20L * 60 * 60 * 1000

    /** The keys of the values an office reports in its status. */
    const val OFFICE = "office"
    const val DOMAIN = "domain"
    const val APP = "app"
    const val IDS = "ids"
    const val ONLINE = "online"
    const val QUEUED = "queued"
    const val WAITING_OUTSIDE = "waitingOutside"
    const val SEATS_USED = "seatsUsed"
    const val SEATS_BOUGHT = "seatsBought"
    const val PROBLEMS = "problems"
    const val MASTER_EMAIL = "masterEmail"

    // Encodes the payloads that go inside the signed envelope.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * The key one office is known by: its domain, trimmed and lower-cased,
     * or its office name when the domain is blank.
     */
    fun keyOf(values: Map<String, String>): String =
        values[DOMAIN].orEmpty().trim().lowercase().ifBlank { values[OFFICE].orEmpty().trim().lowercase() }

    /** What an office's Eagle Mail chose to show a Director. */
    @Serializable data class Waiting(val id: String, val from: String, val to: String, val subject: String, val at: Long = 0)
    @Serializable data class Member(val login: String, val name: String, val active: Boolean)

    /** The body of the status: the office's numbers, unsigned, because the envelope is. */
    @Serializable data class Payload(
        val values: Map<String, String>,
        val waiting: List<Waiting> = emptyList(),
        val members: List<Member> = emptyList(),
    )

    /**
     * The most recent status that has arrived from one office, with the
     * fingerprint of the identity that signed it.
     */
    @Serializable data class OfficeStatus(
        val key: String,
        val office: String,
        val at: Long,
        val fingerprint: String,
        val payload: Payload,
    ) {
        val values get() = payload.values
        /**
         * Strictly more than 26 hours: a status exactly 26 hours old is not late. Statuses go out
         * every 20 hours, so one missed send is shown as late only after a further 6 hours.
         */
        fun late(now: Long) = now - at > LATE_MS

        /**
         * Problems travel as one value joined by " | "; a missing value or blank pieces give no
         * entries.
         */
        fun problems(): List<String> =
            values[PROBLEMS].orEmpty().split(" | ").filter { it.isNotBlank() }

        /**
         * A missing or non-numeric value counts as 0, so one bad office does not break the totals.
         */
        fun n(k: String) = values[k]?.toIntOrNull() ?: 0
    }

    /** What a request asks, identified by id so that it is never applied twice. */
    @Serializable data class Request(val id: String, val kind: String, val target: String = "", val note: String = "", val at: Long)
    @Serializable data class Result(val id: String, val kind: String, val target: String, val ok: Boolean, val reason: String, val at: Long)

    /** What carries out each request on the office's side. */
    interface Office {
        fun resume(login: String)
        fun returnToSender(id: String, note: String)
        fun approve(id: String)
        fun stop(login: String)
    }

    /** What the Director can ask, and what they are called where they are shown. */
    object Kinds {
        const val STATUS_NOW = "status"
        const val APPROVE = "approve"
        const val RETURN = "return"
        const val STOP = "stop"
        const val RESUME = "resume"

        /**
         * This list is what apply accepts. A kind added here without a branch in apply is reported
         * as "Done" with nothing carried out.
         */
        val ALL = listOf(STATUS_NOW, APPROVE, RETURN, STOP, RESUME)

        /**
         * A kind without a label is shown as its raw name.
         */
        fun label(kind: String) = when (kind) {
            APPROVE -> "Approve outside mail"
            RETURN -> "Return outside mail"
            STOP -> "Stop ID"
            RESUME -> "Resume ID"
            STATUS_NOW -> "Send status now"
            else -> kind
        }
    }

    // --- The status --- //
    fun status(payload: Payload, identity: DeviceIdentity, at: Long): String =
        SignedMail.encode(
            "office-status", json.encodeToString(
                Payload.serializer(), payload.copy(
                    waiting = payload.waiting.take(MAX_WAITING),
                    members = payload.members.take(MAX_MEMBERS),
                ),
            ), identity, at,
            "Status from an office's Eagle Mail for the Director's console. No action is needed.",
        )

    /** The status of an office AND whether its signer is trusted. */
    fun readStatus(body: String, trusted: (String) -> Boolean): Pair<OfficeStatus, Boolean>? {
        // Any signer is accepted so that a status from an unknown office can still be shown;
        // whether its fingerprint is trusted is returned next to it, not enforced here.
        val (env, fingerprint) = SignedMail.decode(body) { true } ?: return null
        if (env.kind != "office-status") return null
        val p = runCatching { json.decodeFromString(Payload.serializer(), env.payload) }.getOrNull() ?: return null
        // The board is keyed by this value, so a status with neither domain nor office name is
        // dropped. A domain of " Example.COM " gives the key "example.com".
        val key = keyOf(p.values).ifBlank { return null }
        // The shown name falls back to the key when the office name is blank.
        val office = p.values[OFFICE].orEmpty().ifBlank { key }
        return OfficeStatus(key, office, env.at, fingerprint, p) to trusted(fingerprint)
    }

    // --- The request --- //
    fun request(r: Request, identity: DeviceIdentity): String =
        SignedMail.encode(
            "director", json.encodeToString(Request.serializer(), r), identity, r.at,
            "A request from the Director's Eagle Mail for this office. Eagle Mail on the office PC reads it; please leave it in the inbox.",
        )

    /** The request and the fingerprint that signed it. The caller decides whether that signer may ask. */
    fun readRequest(body: String): Pair<Request, String>? {
        // Any signer is accepted here; the fingerprint is returned so the caller can refuse a
        // request from a Director it does not know.
        val (env, fingerprint) = SignedMail.decode(body) { true } ?: return null
        if (env.kind != "director") return null
        val r = runCatching { json.decodeFromString(Request.serializer(), env.payload) }.getOrNull() ?: return null
        return r to fingerprint
    }

    // --- The answer to that request --- //
    fun result(r: Result, identity: DeviceIdentity): String =
        SignedMail.encode(
            "director-result", json.encodeToString(Result.serializer(), r), identity, r.at,
            "The office's answer to a Director's request. No action is needed.",
        )

    fun readResult(body: String, trusted: (String) -> Boolean): Result? {
        // Unlike statuses and requests, an answer from a signer the predicate rejects yields null.
        val (env, _) = SignedMail.decode(body, trusted) ?: return null
        if (env.kind != "director-result") return null
        return runCatching { json.decodeFromString(Result.serializer(), env.payload) }.getOrNull()
    }

    /** Runs a request on the office's side, and can say no. */
    fun apply(r: Request, office: Office, seen: Set<String>, now: Long): Result {
        // Applied once only.
        if (r.id.isBlank() || r.id in seen) return Result(r.id, r.kind, r.target, false, "This request was already handled", now)
        // Beyond a week it is refused.
        if (now - r.at > REQUEST_VALID_MS) return Result(r.id, r.kind, r.target, false, "The request is more than 7 days old", now)
        // More than an hour ahead points to a wrong clock.
        if (r.at - now > 60L * 60 * 1000) return Result(r.id, r.kind, r.target, false, "The request is dated in the future; check the clocks", now)
        // "status" passes this check but has no branch below, so it is answered as done without
        // calling the office.
        if (r.kind !in Kinds.ALL) return Result(r.id, r.kind, r.target, false, "Unknown request", now)
        // The Master's ID cannot be stopped or resumed from the console.
        if ((r.kind == Kinds.STOP || r.kind == Kinds.RESUME) && r.target.equals("master", true))
            // The check ignores case, so "Master" and "MASTER" are refused too. The checks run in
            // order: a repeated id is reported as already handled even when it is also too old.
            return Result(r.id, r.kind, r.target, false, "The Master's ID is managed only at the office", now)
        if (r.kind == Kinds.RETURN && r.note.isBlank())
            return Result(r.id, r.kind, r.target, false, "A note for the sender is needed", now)

        // Whatever the office throws becomes a failed answer instead of escaping, so every request
        // gets a reply.
        return try {
            when (r.kind) {
                Kinds.APPROVE -> office.approve(r.target)
                Kinds.STOP -> office.stop(r.target)
                Kinds.RESUME -> office.resume(r.target)
                Kinds.RETURN -> office.returnToSender(r.target, r.note)
            }
            Result(r.id, r.kind, r.target, true, "Done", now)
        } catch (e: Exception) {
            // The reason is cut to 200 characters, and a blank message is replaced with a general
            // one.
            Result(r.id, r.kind, r.target, false, e.message.orEmpty().ifBlank { "The office could not do it" }.take(200), now)
        }
    }

    /** The totals at the top of the board, and the order in which the offices stand under them. */
    data class Totals(
        val offices: Int, val late: Int, val ids: Int, val online: Int,
        val waitingOutside: Int, val seatsUsed: Int, val seatsBought: Int, val problems: Int,
    )

    /**
     * Late is judged against the same now used for ordering. An empty collection gives all zeros.
     */
    fun totals(statuses: Collection<OfficeStatus>, now: Long) = Totals(
        offices = statuses.size,
        late = statuses.count { it.late(now) },
        ids = statuses.sumOf { it.n(IDS) },
        online = statuses.sumOf { it.n(ONLINE) },
        waitingOutside = statuses.sumOf { it.n(WAITING_OUTSIDE) },
        seatsUsed = statuses.sumOf { it.n(SEATS_USED) },
        seatsBought = statuses.sumOf { it.n(SEATS_BOUGHT) },
        problems = statuses.sumOf { it.problems().size },
    )

    /**
     * The offices that need looking at are at the top: late first, then
     * those with problems, then those with outside mail waiting, then by name.
     */
    fun ordered(statuses: Collection<OfficeStatus>, now: Long): List<OfficeStatus> =
        statuses.sortedWith(
            compareBy(
                { !it.late(now) },
                { it.problems().isEmpty() },
                { it.n(WAITING_OUTSIDE) == 0 },
                { it.office.lowercase() },
            ),
        )

    /** The last received statuses survive a restart, so the board is not empty until the next mail. */
    fun boardJson(statuses: Collection<OfficeStatus>): String =
        json.encodeToString(ListSerializer(OfficeStatus.serializer()), statuses.toList())
    /**
     * Unreadable stored data gives an empty board rather than an error; it fills again as statuses
     * arrive.
     */
    fun readBoard(data: String): List<OfficeStatus> =
        runCatching { json.decodeFromString(ListSerializer(OfficeStatus.serializer()), data) }.getOrElse { emptyList() }

    /** Caps on how many waiting mails and members one status carries. */
    const val MAX_WAITING = 30
    /**
     * The caps are applied when a status is sent, before signing; a status that is read is not
     * trimmed.
     */
    const val MAX_MEMBERS = 300

    /** The signed "kind" of the Director's requests. */
    const val KIND = "director"
}
