package com.dalrerio.mail.core.records

/**
 * Requests that wait on one named person, who either approves them or
 * refuses them with a reason.
 *
 * One request is a chain of entries in [RecordChain]: asked, then decided.
 * Reading folds them, so there is one value for each request and its history
 * is still on the chain.
 */
class Approvals(private val chain: RecordChain) {

    enum class State { WAITING, APPROVED, REFUSED }

    data class Approval(
        val id: String,
        val subject: String,       // what is being approved, in a line
        val ref: String,           // what it refers to
        val details: String,       // whatever the asker wrote
        val askedBy: String,
        val approver: String,      // exactly one person
        val askedAt: Long,
        val state: State,
        val decidedBy: String,
        val decidedAt: Long,
        val note: String,          // the reason, whichever way it went
        val kind: String           // "general" unless given
    )

    /**
     * Ask. The approver is somebody else: you cannot approve your own request,
     * and a request with nobody in mind is not a request.
     */
    fun ask(subject: String, ref: String, details: String, askedBy: String,
            approver: String, kind: String = "general"): Approval {
        require(subject.isNotBlank()) { "Say what needs approval" }
        require(approver.isNotBlank()) { "Choose who approves it" }
        require(!approver.equals(askedBy, ignoreCase = true)) { "Nobody approves their own request" }

        val e = chain.append(AP, askedBy, mapOf(
            "subject" to clean(subject), "ref" to ref.trim(), "details" to details.trim().take(4000),
            "approver" to approver.trim(), "state" to State.WAITING.name, "kind" to kind))
        return of(e, e)
    }

    /**
     * Records a request together with its decision, as already taken by the
     * approver.
     */
    fun logDecided(subject: String, ref: String, details: String, askedBy: String,
            approver: String, approved: Boolean, note: String, kind: String): Approval {
        val a = ask(subject, ref, details, askedBy, approver, kind)
        return decide(a.id, approved, approver, note)
    }

    /**
     * Decide. Only the asked person, and only once, and a refusal carries its
     * reason. `byAdmin` lets somebody else decide in place of the asked person;
     * the amendment is recorded against whoever decided, with the asked person
     * kept as `inPlaceOf`.
     */
    fun decide(id: String, approved: Boolean, by: String, note: String,
               byAdmin: Boolean = false): Approval {
        val a = current(id) ?: throw IllegalArgumentException("No approval $id")
        require(a.state == State.WAITING) { "$id is already ${a.state.name.lowercase()}" }
        require(!by.equals(a.askedBy, ignoreCase = true)) { "Nobody approves their own request" }
        require(byAdmin || by.equals(a.approver, ignoreCase = true)) { "Only ${a.approver} decides this" }
        require(approved || note.isNotBlank()) { "Say why it is refused" }

        val e = chain.register(AP).last { it.id == id }
        chain.amend(e, by, e.data + mapOf(
            "state" to (if (approved) State.APPROVED else State.REFUSED).name,
            "note" to clean(note)
        ) + (
            // Only written when somebody else signed.
            if (byAdmin && !by.equals(a.approver, ignoreCase = true)) mapOf("inPlaceOf" to a.approver)
            else emptyMap()
        ))
        return current(id)!!
    }

    /** The request in its latest state, or null. */
    fun current(id: String): Approval? =
        chain.register(AP).filter { it.id == id }.let { if (it.isEmpty()) null else of(it.first(), it.last()) }

    /** Every request, newest first. */
    fun all(): List<Approval> =
        chain.register(AP).groupBy { it.id }.values.map { of(it.first(), it.last()) }
            .sortedByDescending { it.askedAt }

    /** The requests waiting on one person to decide. */
    fun waitingFor(who: String): List<Approval> =
        all().filter { it.state == State.WAITING && it.approver.equals(who, ignoreCase = true) }

    private fun of(first: RecordEntry, last: RecordEntry) = Approval(
        id = first.id,
        subject = first.data["subject"] ?: "",
        ref = first.data["ref"] ?: "",
        details = first.data["details"] ?: "",
        askedBy = first.by,
        approver = first.data["approver"] ?: "",
        askedAt = first.at,
        state = runCatching { State.valueOf(last.data["state"] ?: "") }.getOrDefault(State.WAITING),
        decidedBy = if (last === first) "" else last.by,
        decidedAt = if (last === first) 0L else last.at,
        note = last.data["note"] ?: "",
        kind = first.data["kind"] ?: "general")

    private fun clean(s: String) = s.replace(Regex("[\\t\\r\\n]+"), " ").trim().take(500)

    companion object { const val AP = "AP" }
}
