package com.dalrerio.mail.core.ack

import com.dalrerio.mail.core.errors.EagleError
import com.dalrerio.mail.core.records.RecordChain
import com.dalrerio.mail.core.records.RecordEntry
import com.dalrerio.mail.core.time.Clock
import java.security.PublicKey

/**
 * Read acknowledgements.
 *
 * A sender asks a list of people to acknowledge something. Each answer is a [RecordEntry]:
 * the signed one-tap answer carries a device signature checked against [deviceKey].
 *
 * Requests, responses and follow-ups each live in their own register of the [RecordChain].
 */
class AckRegister(
    private val chain: RecordChain,
    private val clock: Clock = Clock.SYSTEM,
    private val deviceKey: (deviceId: String) -> PublicKey? = { null },
) {

    // ---- requests -------------------------------------------------------------------

    /**
     * Start an acknowledgement round.
     *
     * [escalateTo] names the addresses to copy when people are past [due].
     */
    fun request(
        ref: String,
        subject: String,
        level: AckLevel,
        due: Long,
        sentBy: String,
        recipients: List<AckRecipient>,
        escalateTo: List<String> = emptyList(),
    ): AckRequest {
        require(recipients.isNotEmpty()) { "An acknowledgement needs at least one recipient" }
        // The due date must be strictly later than now; a due date equal to now is rejected.
        require(due > clock.now()) { "The due date must be in the future" }

        val entry = chain.append(
            register = REQUESTS,
            by = sentBy,
            data = mapOf(
                "ref" to ref,
                "subject" to subject,
                "level" to level.name,
                "due" to due.toString(),
                "recipients" to recipients.joinToString("\n") { requestLine(it) },
                "escalateTo" to escalateTo.joinToString("\n"),
            ),
        )
        return toRequest(entry)
    }

    // ---- responses ------------------------------------------------------------------

    /**
     * Record an answer.
     *
     * For a [AckKind.SIGNED_TAP] the device signature is checked here, against the key
     * resolved by [deviceKey], so an invalid answer never enters the chain.
     *
     * @throws IllegalArgumentException when the responder was not asked or the request is unknown
     * @throws EagleError (ACK-002) when a signed tap does not verify
     */
    fun respond(response: AckResponse): RecordEntry {
        val request = find(response.requestId)
            ?: throw IllegalArgumentException("No request ${response.requestId}")

        val isRecipient = request.recipients.any { it.key == response.recipient.trim().lowercase() }
        if (!isRecipient) {
            throw IllegalArgumentException(
                "${response.recipient} was not asked to acknowledge ${request.id}"
            )
        }

        if (response.kind == AckKind.SIGNED_TAP) {
            val key = deviceKey(response.device)
            // A device with no known key fails the same way as a bad signature.
            val valid = key != null && AckSignature.verify(key, request.ref, response)
            if (!valid) throw EagleError(
                "ACK-002",
                "request=${request.id} device=${response.device}",
            )
        }

        // The responder is stored in the same trimmed, lowercased form used in the recipient check
        // above.
        return chain.append(
            register = RESPONSES,
            by = response.recipient.trim().lowercase(),
            data = mapOf(
                "request" to response.requestId,
                "level" to response.level.name,
                "kind" to response.kind.name,
                "at" to response.at.toString(),
                "comment" to response.comment,
                "onBehalfOf" to response.onBehalfOf,
                "device" to response.device,
                "signature" to response.signature,
            ),
        )
    }

    /**
     * Record that a pass has gone out, so the same question is not chased twice.
     */
    fun noteSent(action: Action) {
        val (request, kind) = when (action) {
            is Action.Remind -> action.request to "remind"
            is Action.Escalate -> action.request to "escalate"
        }
        // Always recorded under "system". Only the request id and kind are read back when deciding
        // what is due.
        chain.append(
            register = FOLLOW_UPS,
            by = "system",
            data = mapOf(
                "request" to request.id,
                "kind" to kind,
                "recipients" to when (action) {
                    is Action.Remind -> action.recipients.joinToString("\n") { it.key }
                    is Action.Escalate -> action.recipients.joinToString("\n") { it.key }
                },
            ),
        )
    }

    /** Void a request. The voiding itself is a record, so the decision stays visible. */
    fun void(requestId: String, by: String, reason: String) {
        chain.append(
            register = FOLLOW_UPS,
            by = by,
            data = mapOf("request" to requestId, "kind" to "void", "reason" to reason),
        )
    }

    // ---- reading the room -----------------------------------------------------------

    /** Requests, newest first, with voided ones removed. */
    fun requests(): List<AckRequest> {
        val voided = voided()
        return chain.current(REQUESTS).values
            .filter { it.id !in voided }
            .map { toRequest(it) }
            .sortedByDescending { it.sentAt }
    }

    // Unlike requests(), this lookup does not drop voided requests.
    fun find(id: String): AckRequest? = chain.current(REQUESTS)[id]?.let { toRequest(it) }

    /** Requests with the given ref, compared case-insensitively. */
    fun forRef(ref: String): List<AckRequest> =
        requests().filter { it.ref.equals(ref, ignoreCase = true) }

    /**
     * The who-has-it matrix. One row per intended recipient.
     *
     * State is derived, not stored: a recipient is "acknowledged" when any response meets
     * the requested level, "overdue" when the date has passed without one, "pending" otherwise.
     * A plain read receipt is kept apart because it proves the message was opened, not that
     * anyone agreed to it.
     */
    fun matrix(request: AckRequest): List<Row> {
        val responses = responses(request.id)
        val now = clock.now()

        return request.recipients.map { recipient ->
            val hers = responses.filter { it.recipient == recipient.key }
            // Read receipts never satisfy a request. Among the answers that meet the level, the
            // earliest one is shown.
            val answer = hers.filter { it.kind != AckKind.READ_RECEIPT }
                .filter { it.level.satisfies(request.level) }
                .minByOrNull { it.at }

            val receipt = hers.filter { it.kind == AckKind.READ_RECEIPT }.minOfOrNull { it.at }

            val state = when {
                // An acknowledgement made after the due date still counts, and it outranks
                // overdue.
                answer != null -> State.ACKNOWLEDGED
                now > request.due -> State.OVERDUE
                else -> State.PENDING
            }

            Row(
                recipient = recipient,
                state = state,
                response = answer,
                readReceiptAt = receipt,
            )
        }
    }

    /**
     * Percentage of recipients who have acknowledged at the requested level or better.
     */
    fun completion(request: AckRequest): Int {
        val rows = matrix(request)
        // Integer division rounds down: 2 of 3 acknowledged gives 66. The row count is never zero
        // for requests made here, because request() refuses an empty recipient list.
        return rows.count { it.state == State.ACKNOWLEDGED } * 100 / rows.size
    }

    // ---- what to do next ------------------------------------------------------------

    /**
     * Actions that are due now.
     *
     * [remindBefore] is how far ahead of the due date the reminder goes out. Recipients
     * who have acknowledged are never included.
     */
    fun dueActions(remindBefore: Long = DAY): List<Action> {
        val now = clock.now()
        // Pairs of request id and kind that were already recorded by noteSent. An action is
        // offered again until the caller records it.
        val done = chain.register(FOLLOW_UPS)
            .map { it.data["request"] to it.data["kind"] }
            .toSet()

        return requests().flatMap { request ->
            val open = matrix(request)
                .filter { it.state != State.ACKNOWLEDGED }
                .map { it.recipient }

            // A fully acknowledged request produces no action, even past its due date.
            if (open.isEmpty()) return@flatMap emptyList()

            buildList {
                // At most one action per request per pass, and escalation wins once the due date
                // has passed. A reminder that never went out is not sent late. With the default
                // window and a due date at day 10, reminders are offered from day 9 up to the due
                // instant itself.
                when {
                    // Past the date: escalate once.
                    now > request.due && (request.id to "escalate") !in done ->
                        add(Action.Escalate(request, open, request.escalateTo))

                    // Inside the window before the date: one reminder.
                    now >= request.due - remindBefore && now <= request.due &&
                        (request.id to "remind") !in done ->
                        add(Action.Remind(request, open))
                }
            }
        }
    }

    // ---- internals ------------------------------------------------------------------

    private fun responses(requestId: String): List<AckResponse> = chain.register(RESPONSES)
        .filter { it.data["request"] == requestId }
        .map { e ->
            AckResponse(
                requestId = requestId,
                recipient = e.by,
                level = AckLevel.valueOf(e.data.getValue("level")),
                kind = AckKind.valueOf(e.data.getValue("kind")),
                at = e.data.getValue("at").toLong(),
                comment = e.data["comment"].orEmpty(),
                onBehalfOf = e.data["onBehalfOf"].orEmpty(),
                device = e.data["device"].orEmpty(),
                signature = e.data["signature"].orEmpty(),
            )
        }

    // Any follow-up entry of kind void hides its request from requests() and everything built on
    // it.
    private fun voided(): Set<String> = chain.register(FOLLOW_UPS)
        .filter { it.data["kind"] == "void" }
        .mapNotNull { it.data["request"] }
        .toSet()

    private fun toRequest(e: RecordEntry): AckRequest {
        // Each line reads address, name, internal. Missing fields fall back to an empty name and
        // false, so a line holding only an address still parses.
        val recipients = e.data.getValue("recipients").split("\n")
            .filter { it.isNotBlank() }
            .map { line ->
                val parts = line.split("\t")
                AckRecipient(
                    address = parts[0],
                    name = parts.getOrElse(1) { "" },
                    internal = parts.getOrElse(2) { "false" }.toBoolean(),
                )
            }

        val escalate = e.data["escalateTo"].orEmpty().split("\n").filter { it.isNotBlank() }

        return AckRequest(
            id = e.id,
            ref = e.data.getValue("ref"),
            subject = e.data["subject"].orEmpty(),
            level = AckLevel.valueOf(e.data.getValue("level")),
            due = e.data.getValue("due").toLong(),
            sentAt = e.at,
            sentBy = e.by,
            recipients = recipients,
            escalateTo = escalate,
        )
    }

    private fun requestLine(r: AckRecipient): String =
        listOf(r.address.trim(), r.name.replace(LINE_BREAKS, " "), r.internal.toString())
            .joinToString("\t")

    // ---- data types -----------------------------------------------------------------

    enum class State { PENDING, ACKNOWLEDGED, OVERDUE }

    /** One row of the who-has-it matrix. */
    data class Row(
        val recipient: AckRecipient,
        val state: State,
        val response: AckResponse?,
        val readReceiptAt: Long?,
    )

    /** A due action proposed by [dueActions]. Nothing is sent until the caller does so. */
    sealed class Action {
        data class Remind(
            val request: AckRequest,
            val recipients: List<AckRecipient>,
        ) : Action()

        data class Escalate(
            val request: AckRequest,
            val recipients: List<AckRecipient>,
            val to: List<String>,
        ) : Action()
    }

    companion object {
        const val REQUESTS = "AK"
        const val RESPONSES = "AKR"
        const val FOLLOW_UPS = "AKF"

        /**
         * The value is 86,400,000, which is one day when the clock counts milliseconds.
         */
        private const val DAY = 24L * 60 * 60 * 1000

        /**
         * Tabs are included because a tab separates the fields of a stored recipient line. A tab
         * left in a name would shift the internal flag into the wrong field.
         */
        private val LINE_BREAKS = Regex("[\t\r\n]+")
    }
}
