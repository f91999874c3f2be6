/*
 * Sorts a message summary into a priority and category labels using fixed regular expressions,
 * with no network or model call. rules builds the label set from the subject and an optional body
 * snippet. It then adds points for the subject, sender role, flag and recipients, and maps the
 * total to a Priority with a comma-joined reason. borderline picks out Normal results that got no
 * label.
 */
package com.dalrerio.mail.core.ai

import com.dalrerio.mail.core.mail.MessageSummary

/**
 * On-device first triage. Two jobs in one quick pass:
 *
 *  1. PRIORITY (High / Normal / Low).
 *  2. LABELS - classify the message into a taxonomy (maritime / trading by default).
 *
 * Everything here is local pattern matching.
 */
object Triage {

    enum class Priority(val label: String) { HIGH("High"), NORMAL("Normal"), LOW("Low") }

    /**
     * why holds the human-readable reason joined by rules; rules never sets byAi, so its results
     * keep the false default.
     */
    data class Result(val priority: Priority, val labels: List<String>, val why: String, val byAi: Boolean = false)

    // Category labels.
    const val ACTION = "Action needed"
    const val PAYMENT = "Payment"
    const val OPS = "Vessel ops"
    const val COMPLIANCE = "Compliance"
    const val NEWSLETTER = "Newsletter"
    // Maritime-specific labels.
    const val CREW = "Crew"
    const val TECH = "Technical"
    const val PURCHASE = "Purchase"

    /**
     * NEWSLETTER is only ever assigned by the bulk early return in rules, never by a pattern.
     */
    val LABELS = listOf(ACTION, PAYMENT, OPS, COMPLIANCE, CREW, TECH, PURCHASE, NEWSLETTER)

    private val URGENT = Regex("(?i)\\b(urgent|asap|overdue|deadline|final (notice|reminder)|immediately|by (today|tomorrow|cob|eod)|time[- ]critical|without delay)\\b")
    /**
     * A bare question mark anywhere in the text also counts as an ask.
     */
    private val ASKS = Regex("(?i)\\b(please (confirm|advise|revert|send|provide|approve|sign|arrange)|kindly (confirm|advise|revert|send|provide)|awaiting your|need your|request(ing)? you|can you|could you|let us know|your approval|for your (approval|signature|action))\\b|\\?")
    private val PAY = Regex("(?i)\\b(invoice|payment|remittance|swift|bank details|disbursement|proforma|pda|fda|freight (invoice|payment)|hire (payment|statement)|demurrage)\\b")
    private val OPSW = Regex("(?i)\\b(eta|etb|etd|berth|cargo|bunker(s|ing)?|stowage|loading|discharg(e|ing)|notice of readiness|nor|laytime|port (call|agent)|pilot|anchorage|draft survey|hold(s)? (clean|inspection)|crew change)\\b")
    private val COMP = Regex("(?i)\\b(sanction(s|ed)?|ofac|compliance|kyc|audit|psc|port state|vetting|sire|ism|isps|mlc|class survey|certificate (expiry|renewal)|deficienc(y|ies)|non-?conformit(y|ies))\\b")
    private val TECHW = Regex("(?i)\\b(defects?|breakdown|break down|repairs?|overhaul(ing)?|dry ?dock(ing)?|class (survey|surveyor|society|recommendation)|condition of class|pms|planned maintenance|main engine|m/e|aux(iliary)? engine|a/e|generator|boiler|purifier|crankcase|turbocharger|steering gear|running hours|lube oil analysis|machinery|technical (report|issue|matter)|superintendent visit|hull|propeller|ballast pump)\\b")
    private val PURW = Regex("(?i)\\b(requisitions?|req no|quotations?|quote|rfq|enquiry for supply|purchase order|p\\.?o\\.? (no|number)|order confirmation|supplier|vendor|spares? (delivery|order|supply|quotation)|stores? (delivery|order|supply)|delivery (note|schedule|of (spares|stores))|forwarder|price list|best price|lead time|spares|stores|provisions)\\b")
    private val CREWW = Regex("(?i)\\b(sign[- ]?on|sign[- ]?off|crew (list|change|wages|allotment)|seafarer|contract of employment|medical|visa|ok to board|repatriation)\\b")

    fun rules(m: MessageSummary, role: String? = null, me: Set<String> = emptySet(), snippet: String = ""): Result {
        val text = m.subject
        // Labels look at the subject plus the start of the body; priority looks at the subject only.
        val words = if (snippet.isBlank()) text else text + "\n" + snippet.take(600)
        // A linked set keeps labels in match order and stops ACTION being listed twice when both
        // the ask check and the High rule add it.
        val labels = linkedSetOf<String>()
        val why = mutableListOf<String>()
        var score = 0
        // Bulk mail is low priority regardless of words.
        if (m.bulk) return Result(Priority.LOW, listOf(NEWSLETTER), "List mail")
        if (PAY.containsMatchIn(words)) labels.add(PAYMENT)
        if (OPSW.containsMatchIn(words)) labels.add(OPS)
        if (COMP.containsMatchIn(words)) labels.add(COMPLIANCE)
        if (CREWW.containsMatchIn(words)) labels.add(CREW)
        if (TECHW.containsMatchIn(words)) labels.add(TECH)
        if (PURW.containsMatchIn(words)) labels.add(PURCHASE)
        // Only the first urgent phrase found is quoted in the reason, but it is worth two points,
        // which is enough for High on its own.
        URGENT.find(m.subject)?.let { score += 2; why.add("says \"${it.value}\"") }
        if (ASKS.containsMatchIn(m.subject)) { score += 1; labels.add(ACTION); why.add("asks for something") }
        if (role != null) { score += 1; why.add("from your $role") }
        if (m.flagged) { score += 1; why.add("flagged") }
        // Each address in me is matched as a case-insensitive substring of any recipient; an empty
        // set skips the check.
        if (me.isNotEmpty() && m.recipients.any { r -> me.any { r.contains(it, ignoreCase = true) } }) { score += 1; why.add("addressed to you") }
        // Compliance is found in the subject plus snippet, so it is the one way body text can
        // raise the score.
        if (labels.contains(COMPLIANCE)) { score += 1; why.add("compliance") }
        // Reply threads with more than six recipients lose a point; since this is the only
        // deduction, Low needs every other check to score nothing.
        if (m.subject.startsWith("Re:", ignoreCase = true) && m.recipients.size > 6) score -= 1
        // Example: the subject "Re: Urgent invoice?" sent to three people scores 2 for urgent plus
        // 1 for the question mark, giving High with Payment and Action needed labels.
        val pri = when {
            score >= 2 -> Priority.HIGH
            score <= -1 -> Priority.LOW
            else -> Priority.NORMAL
        }
        if (pri == Priority.HIGH) labels.add(ACTION)
        return Result(pri, labels.toList(), why.joinToString(", ").ifEmpty { "nothing stands out" })
    }

    /** Normal-priority, non-bulk mail that matched no label. */
    fun borderline(r: Result, m: MessageSummary): Boolean =
        r.priority == Priority.NORMAL && !m.bulk && r.labels.isEmpty()
}
