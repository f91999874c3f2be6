/*
 * Turns parsed error reports into support requests kept as entries in one register of a
 * RecordChain, so each request is rebuilt from its entries rather than held in memory. receive
 * parses a report and appends a creation entry unless a request for the same incident already
 * exists. setStatus amends the latest entry for an id. The queries regroup the register by id and
 * fold each group into a Request through of.
 */
package com.dalrerio.mail.core.errors

import com.dalrerio.mail.core.records.RecordChain
import com.dalrerio.mail.core.records.RecordEntry

/**
 * Support requests built from parsed error reports.
 *
 * Status changes are amendments on the chain like everything else, so the
 * queue is rebuildable like the rest.
 */
class SupportRegister(private val chain: RecordChain) {

    fun receive(from: String, subject: String, body: String,
                by: String = "Eagle Mail"): Request? {
        // A report that ErrorReport.parse cannot read yields null before any deduplication or
        // append happens.
        val parsed = ErrorReport.parse(subject, body) ?: return null
        // One request per incident: three devices sending the same crash is
        // still one bug.
        byIncident(parsed.incident)?.let { return it }
        // Free-text fields pass through clean, but code and incident are stored exactly as parsed,
        // so incident matching stays exact.
        val entry = chain.append(REGISTER, by, mapOf(
                "from" to clean(from),
                "code" to parsed.code,
                "incident" to parsed.incident,
                "app" to clean(parsed.appVersion),
                "device" to clean(parsed.device),
                "profile" to clean(parsed.profile),
                "plan" to clean(parsed.plan),
                "status" to Status.NEW.name
        ))
        return of(listOf(entry))
    }

    /** Marking a request as fixed must say which version fixes it. */
    fun setStatus(id: String, status: Status, note: String, by: String, fixedIn: String = ""): Request {
        // Only FIXED needs a version; the other statuses accept an empty fixedIn.
        require(status != Status.FIXED || fixedIn.isNotBlank()) { "Say which version fixes it" }
        // lastOrNull takes the newest entry for this id as the base, and an unknown id throws.
        val head = chain.register(REGISTER).lastOrNull { it.id == id }
                ?: throw IllegalArgumentException("No request $id")
        // The base data is copied without its "amends" key, and then status, fixedIn and note are
        // overlaid on it.
        chain.amend(head, by, head.data - "amends" + mapOf(
                "status" to status.name,
                "fixedIn" to clean(fixedIn),
                "note" to clean(note)
        ))
        return byId(id)!!
    }

    /**
     * Entries are grouped by id, and each group becomes one Request; the most recently updated
     * requests come first.
     */
    fun all(): List<Request> =
            chain.register(REGISTER).groupBy { it.id }.values.map(::of)
                    .sortedByDescending { it.updatedAt }

    fun open(): List<Request> = all().filter { it.open }

    fun byId(id: String): Request? =
            chain.register(REGISTER).filter { it.id == id }.takeIf { it.isNotEmpty() }?.let(::of)

    /**
     * This rebuilds every request on each call, then returns the first match in updatedAt order.
     */
    fun byIncident(incident: String): Request? = all().firstOrNull { it.incident == incident }

    /** Queue shape: which error needs attention most. */
    fun countsByCode(): List<Pair<String, Int>> =
            all().groupingBy { it.code }.eachCount().toList().sortedByDescending { it.second }

    enum class Status(val label: String) {
        NEW("New"), WORKING("Working on it"), FIXED("Fixed"), CLOSED("Closed")
    }

    data class Request(
            val id: String,
            val receivedAt: Long,
            val from: String,
            val code: String,
            val incident: String,
            val appVersion: String,
            val device: String,
            val profile: String,
            val plan: String,
            val status: Status,
            val fixedIn: String,
            val note: String,
            val updatedAt: Long
    ) {
        val open: Boolean get() = status == Status.NEW || status == Status.WORKING
    }

    /**
     * The first entry supplies the identity and receipt time, and the last entry supplies every
     * field and the update time. A missing or unknown status reads as NEW.
     */
    private fun of(entries: List<RecordEntry>): Request {
        val creation = entries.first()
        val head = entries.last().data
        return Request(
                id = creation.id,
                receivedAt = creation.at,
                from = head["from"] ?: "",
                code = head["code"] ?: "",
                incident = head["incident"] ?: "",
                appVersion = head["app"] ?: "",
                device = head["device"] ?: "",
                profile = head["profile"] ?: "",
                plan = head["plan"] ?: "",
                status = runCatching { Status.valueOf(head["status"] ?: "") }.getOrDefault(Status.NEW),
                fixedIn = head["fixedIn"] ?: "",
                note = head["note"] ?: "",
                updatedAt = entries.last().at
        )
    }

    /**
     * Runs of tabs and line breaks become one space, then the text is trimmed and cut to 300
     * characters; for example, "a\r\nb " becomes "a b".
     */
    private fun clean(s: String): String = s.replace(Regex("[\\t\\r\\n]+"), " ").trim().take(300)

    companion object {
        const val REGISTER = "SR"
    }
}
